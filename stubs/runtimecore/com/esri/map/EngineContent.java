package com.esri.map;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): the pictures of
 * a tiled or dynamic layer (TiledMapServiceLayerStandIn.Tiles, DynamicLayerStandIn.Image), drawn by Engine.draw under the layer's
 * graphics. Drawing is also where such a layer asks the Java side for what the view needs. The
 * stand-ins of layers in other packages make such a layer through newLayer with a Painter.
 */
public interface EngineContent {

	/**
	 * Draws the layer's pictures into the map's pixels, with t taking map coordinates to pixels,
	 * and asks for those the view lacks.
	 */
	void draw(Graphics2D g, EngineMap map, AffineTransform t);

	/** Draws a layer's content, for stand-ins outside this package. */
	interface Painter {
		/**
		 * @param g the map's pixels.
		 * @param mapToScreen the map's view: map coordinates to pixels.
		 */
		void paint(Graphics2D g, AffineTransform mapToScreen);
	}

	/** Makes a layer drawn by the painter; returns its handle. */
	static long newLayer(Layer owner, Painter painter) {
		EngineLayer layer = Engine.newLayer(owner, false, false);
		layer.content = (g, map, t) -> painter.paint(g, t);
		return layer.handle;
	}

	/** The layer got its spatial reference and full extent {xmin, ymin, xmax, ymax}. */
	static void initialized(long handle, int wkid, double[] fullExtent) {
		Engine.initialized(Engine.layer(handle), wkid, null, fullExtent);
	}
}
