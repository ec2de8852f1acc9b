package com.esri.map;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): the pictures of
 * a tiled or dynamic layer (TiledMapServiceLayerStandIn.Tiles, DynamicLayerStandIn.Image), drawn by Engine.draw under the layer's
 * graphics. Drawing is also where such a layer asks the Java side for what the view needs.
 */
interface EngineContent {

	/**
	 * Draws the layer's pictures into the map's pixels, with t taking map coordinates to pixels,
	 * and asks for those the view lacks.
	 */
	void draw(Graphics2D g, EngineMap map, AffineTransform t);
}
