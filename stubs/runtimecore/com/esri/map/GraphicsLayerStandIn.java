/*
 * Answers each GraphicsLayer native call by looking up the EngineLayer for the handle and reading
 * or changing its graphics table, renderer or selection, mostly under the layer's own lock. After
 * most changes it calls Engine.changed so that the maps holding the layer render again. Batch adds
 * read zero-terminated UTF-8 text from buffers, and the empty slots at the end of the arrays take
 * no id. Hit tests and moves go through a map's view to turn pixel positions into map coordinates.
 * Scale limits are passed on to LayerStandIn.
 */
package com.esri.map;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;

/**
 * Stand-in for the engine library's calls of GraphicsLayer (see stubs/runtimecore/GlueGenerator.java):
 * the graphics table of a layer (see EngineLayer and EngineGraphic), its renderer and selection,
 * and the hit test against the view of a map. Every change that shows asks the maps that hold the
 * layer to render again.
 */
class GraphicsLayerStandIn {

	static long nativeCreateLayer(GraphicsLayer self) {
		return Engine.newLayer(self, false, true).handle;
	}

	static boolean nativeInitialize(GraphicsLayer self, long layerHandle, String spatialReferenceText, int spatialReferenceID,
			double xmin, double ymin, double xmax, double ymax) {
		Engine.initialized(Engine.layer(layerHandle), spatialReferenceID, spatialReferenceText, new double[] { xmin, ymin, xmax, ymax });
		return true;
	}

	static void nativeRemoveAll(GraphicsLayer self, long layerHandle) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			layer.graphics.clear();
		}
		Engine.changed(layer);
	}

	static int nativeAddGraphic(GraphicsLayer self, long layerHandle, String symbol, byte[] geometry, String infoTemplate,
			String attributes, int drawOrder) {
		EngineLayer layer = Engine.layer(layerHandle);
		int id = layer.add(symbol, geometry, infoTemplate, attributes, drawOrder);
		Engine.changed(layer);
		return id;
	}

	/** Adds the graphics of the filled slots; the empty slots the caller leaves at the end take no id. */
	static int[] nativeAddGraphics(GraphicsLayer self, long layerHandle, ByteBuffer[] symbol, byte[][] geometry,
			ByteBuffer[] infoTemplate, ByteBuffer[] attributes, int[] drawOrder) {
		EngineLayer layer = Engine.layer(layerHandle);
		int count = 0;
		for (int i = 0; i < geometry.length; i++) {
			if (symbol[i] != null || geometry[i] != null || infoTemplate[i] != null || attributes[i] != null) {
				count = i + 1;
			}
		}
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = layer.add(text(symbol[i]), geometry[i], text(infoTemplate[i]), text(attributes[i]), drawOrder[i]);
		}
		Engine.changed(layer);
		return ids;
	}

	/** The text of a direct buffer that ends in a zero byte. */
	private static String text(ByteBuffer buffer) {
		if (buffer == null) {
			return null;
		}
		ByteBuffer b = buffer.duplicate();
		b.clear();
		byte[] bytes = new byte[b.remaining()];
		b.get(bytes);
		int end = 0;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

	static int[] nativeGetGraphicsAt(GraphicsLayer self, long layerHandle, long mapHandle, double x, double y, int tolerance,
			int numberOfResults) {
		return Engine.hitTest(Engine.layer(layerHandle), Engine.map(mapHandle), x, y, tolerance, numberOfResults);
	}

	static int[] nativeGetGraphics(GraphicsLayer self, long layerHandle) {
		return Engine.layer(layerHandle).ids(false);
	}

	static double nativeGetMaxScale(GraphicsLayer self, long layerHandle) {
		return LayerStandIn.nativeGetMaxScale(self, layerHandle);
	}

	static double nativeGetMinScale(GraphicsLayer self, long layerHandle) {
		return LayerStandIn.nativeGetMinScale(self, layerHandle);
	}

	static void nativeSetMaxScale(GraphicsLayer self, long layerHandle, double maxScale) {
		LayerStandIn.nativeSetMaxScale(self, layerHandle, maxScale);
	}

	static void nativeSetMinScale(GraphicsLayer self, long layerHandle, double minScale) {
		LayerStandIn.nativeSetMinScale(self, layerHandle, minScale);
	}

	static int nativeGetNumberOfGraphics(GraphicsLayer self, long layerHandle) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			return layer.graphics.size();
		}
	}

	/** Moves a point graphic to pixel x,y of the first map that shows the layer (to map x,y if none does). */
	static void nativeMoveGraphic(GraphicsLayer self, long layerHandle, int graphicId, double x, double y) {
		EngineLayer layer = Engine.layer(layerHandle);
		double[] to = { x, y };
		for (EngineMap map : Engine.MAPS.values()) {
			if (Engine.inMap(map, layer) && map.hasView()) {
				to = map.toMap(x, y);
				break;
			}
		}
		byte[] shape = GeometryEngine.geometryToEsriShape(new Point(to[0], to[1]));
		update(layerHandle, graphicId, g -> g.setShape(shape));
	}

	/** Changes the graphic, if the layer holds it, under the layer's lock; then the maps render again. */
	private static void update(long layerHandle, int graphicId, Consumer<EngineGraphic> change) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			EngineGraphic g = layer.get(graphicId);
			if (g != null) {
				change.accept(g);
			}
		}
		Engine.changed(layer);
	}

	static void nativeRemoveGraphicById(GraphicsLayer self, long layerHandle, int graphicId) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			layer.graphics.remove(graphicId);
		}
		Engine.changed(layer);
	}

	/** Replaces the graphic; a null info template keeps the one it has. */
	static void nativeUpdateGraphic(GraphicsLayer self, long layerHandle, int graphicId, String symbol, byte[] geometry,
			String infoTemplate, String attributes, int drawOrder) {
		update(layerHandle, graphicId, g -> {
			g.symbol = symbol;
			g.setShape(geometry);
			g.infoTemplate = infoTemplate != null ? infoTemplate : g.infoTemplate;
			g.attributes = attributes;
			g.drawOrder = drawOrder;
		});
	}

	static void nativeUpdateGraphicGeometry(GraphicsLayer self, long layerHandle, int graphicId, byte[] geometry) {
		update(layerHandle, graphicId, g -> g.setShape(geometry));
	}

	static void nativeUpdateGraphicAttributes(GraphicsLayer self, long layerHandle, int graphicId, String attributes) {
		update(layerHandle, graphicId, g -> g.attributes = attributes);
	}

	static void nativeUpdateGraphicInfoTemplate(GraphicsLayer self, long layerHandle, int graphicId, String infoTemplate) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			EngineGraphic g = layer.get(graphicId);
			if (g != null) {
				g.infoTemplate = infoTemplate;
			}
		}
	}

	static void nativeUpdateGraphicSymbol(GraphicsLayer self, long layerHandle, int graphicId, String symbol) {
		update(layerHandle, graphicId, g -> g.symbol = symbol);
	}

	static void nativeUpdateGraphicDrawOrder(GraphicsLayer self, long layerHandle, int[] graphicId, int drawOrder) {
		int[] orders = new int[graphicId.length];
		Arrays.fill(orders, drawOrder);
		nativeUpdateGraphicDrawOrder2(self, layerHandle, graphicId, orders);
	}

	static void nativeUpdateGraphicDrawOrder2(GraphicsLayer self, long layerHandle, int[] graphicId, int[] drawOrder) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			for (int i = 0; i < graphicId.length && i < drawOrder.length; i++) {
				EngineGraphic g = layer.get(graphicId[i]);
				if (g != null) {
					g.drawOrder = drawOrder[i];
				}
			}
		}
		Engine.changed(layer);
	}

	static void nativeSetGraphicVisible(GraphicsLayer self, long layerHandle, int graphicId, boolean value) {
		update(layerHandle, graphicId, g -> g.visible = value);
	}

	static String nativeGetSymbol(GraphicsLayer self, long layerHandle, int graphicId) {
		EngineGraphic g = Engine.layer(layerHandle).get(graphicId);
		return g == null ? null : g.symbol;
	}

	static String nativeGetAttributes(GraphicsLayer self, long layerHandle, int graphicId) {
		EngineGraphic g = Engine.layer(layerHandle).get(graphicId);
		return g == null ? null : g.attributes;
	}

	static String nativeGetInfoTemplate(GraphicsLayer self, long layerHandle, int graphicId) {
		EngineGraphic g = Engine.layer(layerHandle).get(graphicId);
		return g == null ? null : g.infoTemplate;
	}

	static byte[] nativeGetGeometry(GraphicsLayer self, long layerHandle, int graphicId) {
		EngineGraphic g = Engine.layer(layerHandle).get(graphicId);
		return g == null || g.shape() == null ? null : g.shape().clone();
	}

	static int nativeGetDrawOrder(GraphicsLayer self, long layerHandle, int graphicId) {
		EngineGraphic g = Engine.layer(layerHandle).get(graphicId);
		return g == null ? 0 : g.drawOrder;
	}

	static boolean nativeSetRenderer(GraphicsLayer self, long layerHandle, String renderer) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			layer.renderer = renderer;
		}
		Engine.changed(layer);
		return true;
	}

	static byte[] nativeGetRenderer(GraphicsLayer self, long layerHandle) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			return layer.renderer == null ? null : layer.renderer.getBytes(StandardCharsets.UTF_8);
		}
	}

	static void nativeSetSelectionSymbol(GraphicsLayer self, long layerHandle, String symbol) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			layer.selectionSymbol = symbol;
		}
		Engine.changed(layer);
	}

	static String nativeGetSelectionSymbol(GraphicsLayer self, long layerHandle) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			return layer.selectionSymbol;
		}
	}

	static void nativeSetSelectionColor(GraphicsLayer self, long layerHandle, int color) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			layer.selectionColor = color;
		}
		Engine.changed(layer);
	}

	static int nativeGetSelectionColor(GraphicsLayer self, long layerHandle) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			return layer.selectionColor;
		}
	}

	static int[] nativeGetSelectionIDs(GraphicsLayer self, long layerHandle) {
		return Engine.layer(layerHandle).ids(true);
	}

	/** Selects the graphics: added to the selection when inclusive, else in place of it. */
	static boolean nativeSetSelectionIDs(GraphicsLayer self, long layerHandle, int[] ids, boolean inclusive) {
		EngineLayer layer = Engine.layer(layerHandle);
		boolean found = false;
		synchronized (layer) {
			if (!inclusive) {
				for (EngineGraphic g : layer.graphics.values()) {
					g.selected = false;
				}
			}
			for (int id : ids) {
				EngineGraphic g = layer.get(id);
				if (g != null) {
					g.selected = true;
					found = true;
				}
			}
		}
		Engine.changed(layer);
		return found;
	}

	static boolean nativeRemoveAllSelection(GraphicsLayer self, long layerHandle) {
		EngineLayer layer = Engine.layer(layerHandle);
		synchronized (layer) {
			for (EngineGraphic g : layer.graphics.values()) {
				g.selected = false;
			}
		}
		Engine.changed(layer);
		return true;
	}

	static boolean nativeUnselectGraphic(GraphicsLayer self, long layerHandle, int graphcId) {
		EngineLayer layer = Engine.layer(layerHandle);
		boolean was;
		synchronized (layer) {
			EngineGraphic g = layer.get(graphcId);
			was = g != null && g.selected;
			if (g != null) {
				g.selected = false;
			}
		}
		Engine.changed(layer);
		return was;
	}

	static int nativeAddSelectedGraphic(GraphicsLayer self, long layerHandle, byte[] geometry, String attributes) {
		EngineLayer layer = Engine.layer(layerHandle);
		int id;
		synchronized (layer) {
			id = layer.add(null, geometry, null, attributes, 0);
			layer.get(id).selected = true;
		}
		Engine.changed(layer);
		return id;
	}

	static boolean nativeIsGraphicSelected(GraphicsLayer self, long layerHandle, int graphicId) {
		EngineGraphic g = Engine.layer(layerHandle).get(graphicId);
		return g != null && g.selected;
	}
}
