/*
 * Keeps the maps and layers in static tables keyed by handles from one shared counter, and turns
 * their state into pixels and callbacks. When a layer is initialized it takes its spatial
 * reference and extent, and every map that holds it is then settled. Settling lets a map that has
 * no spatial reference adopt the first initialized layer's. It also records, per layer, the
 * highest status already sent, so a status is not queued twice while the layer stays in the map,
 * and then asks for a render. Drawing wraps the caller's int array in an image, so painting writes
 * straight into that array. Each layer's children are drawn before its own content and graphics,
 * at the layer's opacity. A graphic's symbol is its own JSON, or else the one its layer's renderer
 * picks from its attributes; drawGraphic paints it, the swatch reuses drawGraphic and screenParts,
 * and the hit test reuses symbolOf and screenParts.
 */
package com.esri.map;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.esri.core.internal.util.JsonUtils;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): the maps and
 * layers by handle, the callbacks to the Java side, and the plain drawing (Java2D, no GL) of the
 * layers into the pixel buffer, of symbol swatches, and the hit test of graphics.
 * <p>
 * Callbacks: requestRender and spatialReferenceInitialized only set a flag and queue work on the
 * event thread, so they are called at once. Layer.updateSpatialReferenceStatus runs code of the
 * layers (a WMS layer picks its CRS, a feature layer starts querying, a GPS layer starts its
 * watcher) and reads the map back, so it is queued on the event thread, never run under a caller's
 * lock: 1 once the layer is in a map whose spatial reference is known, 2 once the layer is also
 * initialized (has its own spatial reference and extent).
 */
class Engine {

	private static final AtomicLong HANDLES = new AtomicLong();
	static final Map<Long, EngineMap> MAPS = new ConcurrentHashMap<Long, EngineMap>();
	static final Map<Long, EngineLayer> LAYERS = new ConcurrentHashMap<Long, EngineLayer>();
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Map<String, BufferedImage> PICTURES = new ConcurrentHashMap<String, BufferedImage>();
	private static final float POINTS_TO_PIXELS = 96f / 72f;

	static long newHandle() {
		return HANDLES.incrementAndGet();
	}

	static EngineMap newMap(JMap owner, int width, int height, int dpi) {
		EngineMap map = new EngineMap(newHandle(), owner, width, height, dpi);
		MAPS.put(map.handle, map);
		return map;
	}

	/** Creates a layer; tiled and dynamic layers are plain layers that get their content elsewhere. */
	static EngineLayer newLayer(Layer owner, boolean group, boolean graphics) {
		EngineLayer layer = new EngineLayer(newHandle(), owner, group, graphics);
		LAYERS.put(layer.handle, layer);
		return layer;
	}

	/** The map of a handle; a released or unknown handle gets a detached empty map, which no caller sees again. */
	static EngineMap map(long handle) {
		EngineMap map = MAPS.get(handle);
		return map != null ? map : new EngineMap(handle, null, 0, 0, 0);
	}

	/** The layer of a handle; a released or unknown handle gets a detached empty layer. */
	static EngineLayer layer(long handle) {
		EngineLayer layer = LAYERS.get(handle);
		return layer != null ? layer : new EngineLayer(handle, null, true, true);
	}

	static boolean inMap(EngineMap map, EngineLayer layer) {
		for (EngineLayer l : map.layers) {
			if (l == layer || l.holds(layer)) {
				return true;
			}
		}
		return false;
	}

	/** Asks every map that shows the layer to render again. */
	static void changed(EngineLayer layer) {
		for (EngineMap map : MAPS.values()) {
			if (inMap(map, layer)) {
				render(map);
			}
		}
	}

	static void render(EngineMap map) {
		JMap jmap = map.owner.get();
		if (jmap != null) {
			jmap.requestRender();
		}
	}

	/** A layer got its spatial reference and extent: every map that holds it settles. */
	static void initialized(EngineLayer layer, int wkid, String wkt, double[] fullExtent) {
		layer.wkid = wkid;
		layer.wkt = wkt;
		if (fullExtent != null && !(fullExtent[0] == 0 && fullExtent[1] == 0 && fullExtent[2] == 0 && fullExtent[3] == 0)) {
			layer.fullExtent = fullExtent;
		}
		layer.initialized = true;
		for (EngineMap map : MAPS.values()) {
			if (inMap(map, layer)) {
				settle(map);
			}
		}
	}

	/** Takes the spatial reference of the first initialized layer that has one when the map has none, and sends the layers their status. */
	static void settle(EngineMap map) {
		List<EngineLayer> all = new ArrayList<EngineLayer>();
		for (EngineLayer l : map.layers) {
			l.collect(all);
		}
		boolean adopted = false;
		List<Object[]> statuses = new ArrayList<Object[]>();
		synchronized (map) {
			if (!map.spatialReferenceKnown) {
				for (EngineLayer l : all) {
					if (l.initialized && l.hasSpatialReference()) {
						double[] initial = l.initialExtent != null ? l.initialExtent : l.extent();
						map.setSpatialReference(l.wkid, l.wkt, initial);
						double[] full = l.extent();
						if (full != null) {
							map.setMaxExtent(full);
						}
						adopted = true;
						break;
					}
				}
			}
			List<Long> present = new ArrayList<Long>();
			for (EngineLayer l : all) {
				present.add(l.handle);
				int sent = map.statusSent.getOrDefault(l.handle, 0);
				int due = !map.spatialReferenceKnown ? 0 : l.initialized ? 2 : 1;
				for (int status = sent + 1; status <= due; status++) {
					statuses.add(new Object[] { l, status });
				}
				map.statusSent.put(l.handle, Math.max(sent, due));
			}
			map.statusSent.keySet().retainAll(present);
		}
		JMap jmap = map.owner.get();
		if (adopted && jmap != null) {
			jmap.spatialReferenceInitialized();
		}
		for (Object[] s : statuses) {
			final EngineLayer l = (EngineLayer) s[0];
			final int status = (Integer) s[1];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Layer layer = l.owner.get();
					if (layer != null && !l.released && inMap(map, l)) {
						layer.updateSpatialReferenceStatus(status);
					}
				}
			});
		}
		render(map);
		EngineMessages.settled(map);
	}

	static double[] union(double[] a, double[] b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? null : b.clone()) : a;
		}
		return new double[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3]) };
	}

	static JsonNode json(String text) {
		try {
			return text == null || text.isEmpty() ? null : MAPPER.readTree(text);
		} catch (IOException ex) {
			return null;
		}
	}

	// drawing

	/** An image over the pixels, ARGB ints row-major from the top. */
	static BufferedImage image(int[] pixels, int width, int height) {
		WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(pixels, width * height), width, height, width,
				new int[] { 0xFF0000, 0xFF00, 0xFF, 0xFF000000 }, null);
		return new BufferedImage(ColorModel.getRGBdefault(), raster, false, null);
	}

	static Graphics2D start(BufferedImage image, Color background) {
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.setColor(background);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	static void draw(EngineMap map, int width, int height, int[] pixels) {
		if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
			return;
		}
		JMap jmap = map.owner.get();
		Graphics2D g = start(image(pixels, width, height), jmap != null && jmap.getBackground() != null ? jmap.getBackground() : Color.WHITE);
		if (map.hasView()) {
			AffineTransform t = map.transform();
			double scale = map.scale();
			for (EngineLayer layer : map.layers) {
				drawLayer(g, map, layer, t, scale);
			}
		}
		g.dispose();
	}

	static boolean inScale(EngineLayer layer, double scale) {
		return (layer.minScale <= 0 || scale <= layer.minScale * (1 + 1e-9)) && (layer.maxScale <= 0 || scale >= layer.maxScale * (1 - 1e-9));
	}

	private static void drawLayer(Graphics2D g, EngineMap map, EngineLayer layer, AffineTransform t, double scale) {
		if (!layer.visible || layer.released || !inScale(layer, scale)) {
			return;
		}
		if (layer.children != null) {
			for (EngineLayer child : layer.children) {
				drawLayer(g, map, child, t, scale);
			}
		}
		EngineContent content = layer.content;
		if (content != null) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, layer.opacity))));
			content.draw(g, map, t);
			g.setComposite(AlphaComposite.SrcOver);
		}
		if (layer.graphics != null) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, layer.opacity))));
			JsonNode renderer;
			JsonNode selectionSymbol;
			Color selectionColor;
			synchronized (layer) {
				renderer = json(layer.renderer);
				selectionSymbol = json(layer.selectionSymbol);
				selectionColor = new Color(layer.selectionColor, true);
			}
			for (EngineGraphic graphic : layer.drawList()) {
				JsonNode symbol = graphic.selected && selectionSymbol != null ? selectionSymbol : symbolOf(graphic, renderer);
				drawGraphic(g, graphic.kind, screenParts(graphic, t), symbol, graphic.selected && selectionSymbol == null ? selectionColor : null);
			}
			g.setComposite(AlphaComposite.SrcOver);
		}
	}

	/** The graphic's symbol, or else the renderer's symbol for its attributes. */
	static JsonNode symbolOf(EngineGraphic graphic, JsonNode renderer) {
		JsonNode symbol = json(graphic.symbol);
		if (symbol != null || renderer == null) {
			return symbol;
		}
		String type = renderer.path("type").asText();
		JsonNode fallback = renderer.get("defaultSymbol");
		if (type.equals("uniqueValue") || type.equals("classBreaks")) {
			Map<String, Object> attributes = graphic.attributes == null ? null : JsonUtils.parseAttributes(graphic.attributes);
			if (attributes == null) {
				return fallback;
			}
			if (type.equals("uniqueValue")) {
				String delimiter = renderer.path("fieldDelimiter").getTextValue() != null ? renderer.path("fieldDelimiter").getTextValue() : ",";
				StringBuilder key = new StringBuilder();
				for (String field : new String[] { "field1", "field2", "field3" }) {
					String name = renderer.path(field).getTextValue();
					if (name != null && name.length() > 0) {
						key.append(key.length() > 0 ? delimiter : "").append(attributes.get(name));
					}
				}
				for (JsonNode info : renderer.path("uniqueValueInfos")) {
					if (key.toString().equals(info.path("value").asText())) {
						return info.get("symbol");
					}
				}
			} else {
				Object value = attributes.get(renderer.path("field").asText());
				if (value instanceof Number) {
					double v = ((Number) value).doubleValue();
					double min = renderer.path("minValue").asDouble(Double.NEGATIVE_INFINITY);
					for (JsonNode info : renderer.path("classBreakInfos")) {
						double low = info.has("classMinValue") ? info.get("classMinValue").asDouble() : min;
						double high = info.path("classMaxValue").asDouble();
						if (v >= low && v <= high) {
							return info.get("symbol");
						}
						min = high;
					}
				}
			}
			return fallback;
		}
		return renderer.get("symbol");
	}

	/** The parts of a graphic in pixels. */
	static List<double[]> screenParts(EngineGraphic graphic, AffineTransform t) {
		List<double[]> out = new ArrayList<double[]>();
		if (graphic.parts != null) {
			for (double[] xy : graphic.parts) {
				double[] px = new double[xy.length];
				t.transform(xy, 0, px, 0, xy.length / 2);
				out.add(px);
			}
		}
		return out;
	}

	private static Color color(JsonNode array) {
		if (array == null || !array.isArray() || array.size() < 3) {
			return null;
		}
		return new Color(array.get(0).asInt(), array.get(1).asInt(), array.get(2).asInt(), array.size() > 3 ? array.get(3).asInt() : 255);
	}

	/** The picture of a picture symbol, from its image data; null if it has none that reads. */
	private static BufferedImage picture(JsonNode symbol) {
		String data = symbol.path("imageData").getTextValue();
		if (data == null || data.isEmpty()) {
			return null;
		}
		BufferedImage image = PICTURES.get(data);
		if (image == null) {
			try {
				image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
			} catch (IOException | IllegalArgumentException ex) {
				image = null;
			}
			if (image == null) {
				return null;
			}
			PICTURES.put(data, image);
		}
		return image;
	}

	/**
	 * Draws parts in pixels with a REST symbol: marks at points, strokes along lines and polygon
	 * outlines, fills inside polygons. A colour given replaces the symbol's colours (selection).
	 */
	static void drawGraphic(Graphics2D g, int kind, List<double[]> parts, JsonNode symbol, Color override) {
		if (symbol == null || parts.isEmpty()) {
			return;
		}
		String type = symbol.path("type").asText();
		JsonNode outline = symbol.get("outline");
		Color fill = type.equals("esriSLS") ? null : color(symbol.get("color"));
		Color line = type.equals("esriSLS") ? color(symbol.get("color")) : outline == null ? null : color(outline.get("color"));
		float width = (float) (type.equals("esriSLS") ? symbol.path("width").asDouble(1) : outline == null ? 1 : outline.path("width").asDouble(1))
				* POINTS_TO_PIXELS;
		if (type.equals("esriSFS") && symbol.path("style").asText().equals("esriSFSNull")) {
			fill = null;
		}
		if (symbol.path("style").asText().equals("esriSLSNull")) {
			line = null;
		}
		if (type.equals("esriPMS")) {
			fill = Color.GRAY;
		}
		if (override != null) {
			line = line != null || fill == null ? override : null;
			fill = fill != null ? override : null;
		}
		g.setStroke(new BasicStroke(Math.max(width, 0.5f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		if (kind == EngineGraphic.POINTS) {
			double size = symbol.path("size").asDouble(symbol.path("width").asDouble(8)) * POINTS_TO_PIXELS;
			BufferedImage picture = type.equals("esriPMS") ? picture(symbol) : null;
			for (double[] p : parts) {
				for (int i = 0; i + 1 < p.length; i += 2) {
					if (type.equals("esriTS")) {
						g.setColor(override != null ? override : fill != null ? fill : Color.BLACK);
						String text = symbol.path("text").asText();
						g.drawString(text, (float) p[i] - g.getFontMetrics().stringWidth(text) / 2f, (float) p[i + 1]);
					} else if (picture != null && override == null) {
						double w = symbol.path("width").asDouble(picture.getWidth()) * POINTS_TO_PIXELS;
						double h = symbol.path("height").asDouble(picture.getHeight()) * POINTS_TO_PIXELS;
						g.drawImage(picture, (int) Math.round(p[i] - w / 2), (int) Math.round(p[i + 1] - h / 2), (int) Math.round(w), (int) Math.round(h), null);
					} else {
						Shape mark = mark(symbol.path("style").asText(), p[i], p[i + 1], Math.max(size, 1));
						paint(g, mark, fill != null ? fill : line, fill != null ? line : null);
					}
				}
			}
		} else {
			Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
			for (double[] p : parts) {
				for (int i = 0; i + 1 < p.length; i += 2) {
					if (i == 0) {
						path.moveTo(p[i], p[i + 1]);
					} else {
						path.lineTo(p[i], p[i + 1]);
					}
				}
				if (kind == EngineGraphic.POLYGONS) {
					path.closePath();
				}
			}
			if (kind == EngineGraphic.POLYGONS) {
				paint(g, path, fill, line);
			} else {
				paint(g, path, null, line != null ? line : fill);
			}
		}
	}

	private static void paint(Graphics2D g, Shape shape, Color fill, Color line) {
		if (shape != null && fill != null) {
			g.setColor(fill);
			g.fill(shape);
		}
		if (shape != null && line != null) {
			g.setColor(line);
			g.draw(shape);
		}
	}

	private static Shape mark(String style, double x, double y, double size) {
		double r = size / 2;
		Path2D p = new Path2D.Double();
		switch (style) {
		case "esriSMSSquare":
			return new Rectangle2D.Double(x - r, y - r, size, size);
		case "esriSMSDiamond":
			p.moveTo(x, y - r);
			p.lineTo(x + r, y);
			p.lineTo(x, y + r);
			p.lineTo(x - r, y);
			p.closePath();
			return p;
		case "esriSMSTriangle":
			p.moveTo(x, y - r);
			p.lineTo(x + r, y + r);
			p.lineTo(x - r, y + r);
			p.closePath();
			return p;
		case "esriSMSCross":
		case "esriSMSX":
			double d = style.equals("esriSMSX") ? r * Math.sqrt(0.5) : r;
			double[][] arms = style.equals("esriSMSX") ? new double[][] { { -d, -d, d, d }, { -d, d, d, -d } }
					: new double[][] { { -d, 0, d, 0 }, { 0, -d, 0, d } };
			for (double[] a : arms) {
				p.append(new BasicStroke((float) Math.max(1, size / 5)).createStrokedShape(new Line2D.Double(x + a[0], y + a[1], x + a[2], y + a[3])), false);
			}
			return p;
		default:
			return new Ellipse2D.Double(x - r, y - r, size, size);
		}
	}

	/** Draws a symbol swatch: the shape fitted into the image, on the background colour. */
	static void swatch(String symbolJson, byte[] shape, int background, int width, int height, int[] pixels) {
		if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
			return;
		}
		Graphics2D g = start(image(pixels, width, height), new Color(background, true));
		EngineGraphic graphic = new EngineGraphic(0);
		graphic.setShape(shape);
		double[] env = graphic.envelope();
		if (env != null) {
			double margin = Math.min(width, height) / 8.0;
			double w = env[2] - env[0], h = env[3] - env[1];
			double f = w > 0 || h > 0 ? Math.min((width - 2 * margin) / Math.max(w, 1e-12), (height - 2 * margin) / Math.max(h, 1e-12)) : 1;
			AffineTransform t = new AffineTransform();
			t.translate(width / 2.0, height / 2.0);
			t.scale(f, -f);
			t.translate(-(env[0] + env[2]) / 2, -(env[1] + env[3]) / 2);
			drawGraphic(g, graphic.kind, screenParts(graphic, t), json(symbolJson), null);
		}
		g.dispose();
	}

	// hit test

	/** The ids of the visible graphics within the tolerance of pixel x,y, top-most first; max < 0 for all. */
	static int[] hitTest(EngineLayer layer, EngineMap map, double x, double y, int tolerance, int max) {
		List<Integer> hits = new ArrayList<Integer>();
		if (map.hasView() && layer.graphics != null && layer.visible && inScale(layer, map.scale())) {
			AffineTransform t = map.transform();
			JsonNode renderer;
			synchronized (layer) {
				renderer = json(layer.renderer);
			}
			List<EngineGraphic> list = layer.drawList();
			Collections.reverse(list);
			Point2D at = new Point2D.Double(x, y);
			for (EngineGraphic graphic : list) {
				if (max >= 0 && hits.size() >= max) {
					break;
				}
				JsonNode symbol = symbolOf(graphic, renderer);
				double reach = tolerance;
				if (graphic.kind == EngineGraphic.POINTS) {
					reach += (symbol == null ? 0 : symbol.path("size").asDouble(symbol.path("width").asDouble(0))) * POINTS_TO_PIXELS / 2;
				} else if (symbol != null) {
					reach += (symbol.has("outline") ? symbol.get("outline") : symbol).path("width").asDouble(0) * POINTS_TO_PIXELS / 2;
				}
				if (hits(graphic.kind, screenParts(graphic, t), at, reach)) {
					hits.add(graphic.id);
				}
			}
		}
		int[] out = new int[hits.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = hits.get(i);
		}
		return out;
	}

	private static boolean hits(int kind, List<double[]> parts, Point2D at, double reach) {
		Path2D area = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (double[] p : parts) {
			int n = p.length / 2;
			for (int i = 0; i < n; i++) {
				if (kind == EngineGraphic.POINTS || n == 1) {
					if (at.distance(p[2 * i], p[2 * i + 1]) <= reach) {
						return true;
					}
				} else if (i > 0 && Line2D.ptSegDist(p[2 * i - 2], p[2 * i - 1], p[2 * i], p[2 * i + 1], at.getX(), at.getY()) <= reach) {
					return true;
				}
			}
			if (kind == EngineGraphic.POLYGONS && n > 2) {
				area.moveTo(p[0], p[1]);
				for (int i = 1; i < n; i++) {
					area.lineTo(p[2 * i], p[2 * i + 1]);
				}
				area.closePath();
			}
		}
		return kind == EngineGraphic.POLYGONS && area.contains(at);
	}
}
