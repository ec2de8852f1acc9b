package com.esri.map;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): the state of one
 * native layer, kept by handle. A group layer has children; a graphics layer has a graphics table
 * keyed by id, a renderer and a selection.
 */
class EngineLayer {

	final long handle;
	/** The Java layer, for the callbacks; weak, so that a dropped layer is still finalized. */
	final WeakReference<Layer> owner;
	volatile String name;
	volatile boolean visible = true;
	volatile float opacity = 1f;
	volatile double minScale, maxScale;
	volatile double[] initialExtent, fullExtent;
	volatile int wkid = -1;
	volatile String wkt;
	/** Set once the layer has its spatial reference and extent (its nativeInitialize ran). */
	volatile boolean initialized;
	volatile boolean released;

	/** The tiles or image of a tiled or dynamic layer; null for other layers. */
	volatile EngineContent content;

	/** Child layers, bottom first; null unless this is a group layer. */
	final List<EngineLayer> children;

	/** The graphics by id, in the order they were added; null unless this is a graphics layer. */
	final Map<Integer, EngineGraphic> graphics;
	private int nextId = 1;
	String renderer;
	String selectionSymbol;
	int selectionColor = 0xFF00FFFF;

	EngineLayer(long handle, Layer owner, boolean group, boolean graphicsLayer) {
		this.handle = handle;
		this.owner = new WeakReference<Layer>(owner);
		this.children = group ? new CopyOnWriteArrayList<EngineLayer>() : null;
		this.graphics = graphicsLayer ? new LinkedHashMap<Integer, EngineGraphic>() : null;
	}

	boolean hasSpatialReference() {
		return wkid > 0 || (wkt != null && wkt.length() > 0);
	}

	/** True if this layer, or a group below it, holds the given layer. */
	boolean holds(EngineLayer layer) {
		if (children != null) {
			for (EngineLayer child : children) {
				if (child == layer || child.holds(layer)) {
					return true;
				}
			}
		}
		return false;
	}

	/** This layer and every layer below it, bottom first. */
	void collect(List<EngineLayer> out) {
		out.add(this);
		if (children != null) {
			for (EngineLayer child : children) {
				child.collect(out);
			}
		}
	}

	/** The stored full extent, or else the union of the children's or the graphics' extents. */
	double[] extent() {
		if (fullExtent != null) {
			return fullExtent.clone();
		}
		double[] union = null;
		if (children != null) {
			for (EngineLayer child : children) {
				union = Engine.union(union, child.extent());
			}
		}
		if (graphics != null) {
			synchronized (this) {
				for (EngineGraphic g : graphics.values()) {
					union = Engine.union(union, g.envelope());
				}
			}
		}
		return union;
	}

	// graphics table

	synchronized int add(String symbol, byte[] shape, String infoTemplate, String attributes, int drawOrder) {
		EngineGraphic g = new EngineGraphic(nextId++);
		g.symbol = symbol;
		g.setShape(shape);
		g.infoTemplate = infoTemplate;
		g.attributes = attributes;
		g.drawOrder = drawOrder;
		graphics.put(g.id, g);
		return g.id;
	}

	synchronized EngineGraphic get(int id) {
		return graphics.get(id);
	}

	synchronized int[] ids(boolean selectedOnly) {
		List<Integer> ids = new ArrayList<Integer>();
		for (EngineGraphic g : graphics.values()) {
			if (!selectedOnly || g.selected) {
				ids.add(g.id);
			}
		}
		int[] out = new int[ids.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = ids.get(i);
		}
		return out;
	}

	/** The graphics to draw, bottom first: by draw order, then by id. */
	synchronized List<EngineGraphic> drawList() {
		List<EngineGraphic> list = new ArrayList<EngineGraphic>();
		for (EngineGraphic g : graphics.values()) {
			if (g.visible) {
				list.add(g);
			}
		}
		list.sort((a, b) -> a.drawOrder != b.drawOrder ? Integer.compare(a.drawOrder, b.drawOrder) : Integer.compare(a.id, b.id));
		return list;
	}
}
