package com.esri.map;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): lets the
 * stand-ins of layers in other packages make a native layer whose content they draw themselves.
 */
public final class EngineContent {

	/** Draws a layer's content. */
	public interface Painter {
		/**
		 * @param g the map's pixels.
		 * @param mapToScreen the map's view: map coordinates to pixels.
		 */
		void paint(Graphics2D g, AffineTransform mapToScreen);
	}

	private EngineContent() {
	}

	/** Makes a layer drawn by the painter; returns its handle. */
	public static long newLayer(Layer owner, Painter painter) {
		EngineLayer layer = Engine.newLayer(owner, false, false);
		layer.painter = painter;
		return layer.handle;
	}

	/** The layer got its spatial reference and full extent {xmin, ymin, xmax, ymax}. */
	public static void initialized(long handle, int wkid, double[] fullExtent) {
		Engine.initialized(Engine.layer(handle), wkid, null, fullExtent);
	}
}
