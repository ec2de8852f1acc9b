/*
 * Part of the stand-in REST server (see RestServer): the pictures of the map services in
 * stubs/data/town.json, drawn from their features with Java2D: the service and layer infos, a
 * tiling scheme with PNG tiles, export images and the legend.
 */
package stubserver;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.locationtech.jts.awt.PointTransformation;
import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

import com.sun.net.httpserver.HttpExchange;

/**
 * Paths: {@code /arcgis/rest/services/<name>/MapServer} (service info with a tiling scheme),
 * {@code .../MapServer/<layer>} (layer info), {@code .../MapServer/tile/<level>/<row>/<col>} (PNG),
 * {@code .../MapServer/export} and {@code .../MapServer/legend}, for the services of town.json.
 * <p>
 * The tiling scheme: origin -180,90, 256 pixel tiles at 96 dpi, level L at 0.02 / 2^L degrees per
 * pixel (levels 0 to 5). Layers are drawn with their renderer (the "drawingInfo" below unless a
 * dynamic layer gives another): districts filled by code (N green, S blue, E orange), schools as
 * red circles.
 */
public class MapServiceImages {

	/** A binary reply, written as it is (RestServer.dispatch). */
	public static class Bytes {
		final byte[] body;
		final String contentType;
		final String etag;

		Bytes(byte[] body, String contentType, String etag) {
			this.body = body;
			this.contentType = contentType;
			this.etag = etag;
		}

		void send(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			if (etag != null) {
				exchange.getResponseHeaders().set("ETag", etag);
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static final int TILE = 256, LEVELS = 6, DPI = 96;
	static final double ORIGIN_X = -180, ORIGIN_Y = 90, RESOLUTION_0 = 0.02;
	private static final double METERS_PER_DEGREE = Math.PI * 6378137 / 180;
	private static final float POINTS_TO_PIXELS = DPI / 72f;

	static final String DISTRICTS_RENDERER = "{\"type\":\"uniqueValue\",\"field1\":\"CODE\",\"uniqueValueInfos\":["
			+ "{\"value\":\"N\",\"label\":\"North\",\"symbol\":{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[0,160,0,255],\"outline\":{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":1}}},"
			+ "{\"value\":\"S\",\"label\":\"South\",\"symbol\":{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[0,0,200,255],\"outline\":{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":1}}},"
			+ "{\"value\":\"E\",\"label\":\"East\",\"symbol\":{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[230,140,0,255],\"outline\":{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":1}}}]}";
	static final String SCHOOLS_RENDERER = "{\"type\":\"simple\",\"label\":\"School\",\"symbol\":{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"color\":[255,0,0,255],\"size\":8,\"angle\":0,\"xoffset\":0,\"yoffset\":0}}";

	private final MapServiceEndpoints data;

	MapServiceImages(final RestServer server) {
		// the services of town.json and the time-aware ones of events.json
		this.data = new MapServiceEndpoints(server) {
			@Override
			Service service(String name) throws Exception {
				JsonNode json = name.equals("comment") ? null : server.data("events.json").get(name);
				return json != null ? new Service(json) : super.service(name);
			}
		};
	}

	/** Adds the endpoints to the server; called before the generic service route, which they precede. */
	public static void register(RestServer server) throws IOException {
		MapServiceImages endpoints = new MapServiceImages(server);
		StringBuilder names = new StringBuilder();
		for (String file : new String[] { "town.json", "events.json" }) {
			for (Iterator<String> it = server.data(file).getFieldNames(); it.hasNext();) {
				String name = it.next();
				if (!name.equals("comment")) {
					names.append(names.length() > 0 ? "|" : "").append(name);
				}
			}
		}
		String service = RestServer.REST + "/services/(" + names + ")/MapServer";
		server.route(service, endpoints::serviceInfo);
		server.route(service + "/(\\d+)", endpoints::layerInfo);
		server.route(service + "/tile/(-?\\d+)/(\\d+)/(\\d+)", endpoints::tile);
		server.route(service + "/export", endpoints::export);
		server.route(service + "/legend", endpoints::legend);
	}

	static double resolution(int level) {
		return RESOLUTION_0 / (1 << level);
	}

	static double scale(double resolution) {
		return resolution * METERS_PER_DEGREE * DPI * 39.37;
	}

	static Map<String, Object> extent(double[] e, int wkid) {
		Map<String, Object> extent = new LinkedHashMap<String, Object>();
		extent.put("xmin", e[0]);
		extent.put("ymin", e[1]);
		extent.put("xmax", e[2]);
		extent.put("ymax", e[3]);
		extent.put("spatialReference", Map.of("wkid", wkid));
		return extent;
	}

	/** The envelope of all features of the service. */
	static double[] fullExtent(MapServiceEndpoints.Service service) {
		org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
		for (MapServiceEndpoints.Layer layer : service.layers) {
			for (MapServiceEndpoints.Feature f : layer.features) {
				env.expandToInclude(f.geometry.getEnvelopeInternal());
			}
		}
		return new double[] { env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY() };
	}

	Object serviceInfo(RestServer.Request request, Matcher path) throws Exception {
		MapServiceEndpoints.Service service = data.service(path.group(1));
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("currentVersion", 10.11);
		info.put("serviceDescription", "Stand-in map service " + path.group(1));
		info.put("mapName", path.group(1));
		info.put("description", "");
		info.put("copyrightText", "Stand-in data");
		info.put("supportsDynamicLayers", true);
		List<Object> layers = new ArrayList<Object>();
		for (MapServiceEndpoints.Layer layer : service.layers) {
			Map<String, Object> l = new LinkedHashMap<String, Object>();
			l.put("id", layer.id());
			l.put("name", layer.name());
			l.put("parentLayerId", -1);
			l.put("defaultVisibility", true);
			l.put("subLayerIds", null);
			l.put("minScale", 0);
			l.put("maxScale", 0);
			layers.add(l);
		}
		info.put("layers", layers);
		info.put("tables", new ArrayList<Object>());
		info.put("spatialReference", Map.of("wkid", service.wkid));
		long[] times = null;
		for (MapServiceEndpoints.Layer layer : service.layers) {
			JsonNode extent = layer.info.path("timeInfo").path("timeExtent");
			if (extent.size() == 2) {
				times = times == null ? new long[] { extent.get(0).asLong(), extent.get(1).asLong() }
						: new long[] { Math.min(times[0], extent.get(0).asLong()), Math.max(times[1], extent.get(1).asLong()) };
			}
		}
		if (times != null) {
			Map<String, Object> timeInfo = new LinkedHashMap<String, Object>();
			timeInfo.put("timeExtent", List.of(times[0], times[1]));
			timeInfo.put("timeReference", null);
			timeInfo.put("timeRelation", "esriTimeRelationOverlaps");
			timeInfo.put("defaultTimeInterval", 1);
			timeInfo.put("defaultTimeIntervalUnits", "esriTimeUnitsMonths");
			info.put("timeInfo", timeInfo);
		}
		info.put("singleFusedMapCache", true);
		Map<String, Object> tileInfo = new LinkedHashMap<String, Object>();
		tileInfo.put("rows", TILE);
		tileInfo.put("cols", TILE);
		tileInfo.put("dpi", DPI);
		tileInfo.put("format", "PNG32");
		tileInfo.put("compressionQuality", 0);
		tileInfo.put("origin", Map.of("x", ORIGIN_X, "y", ORIGIN_Y));
		tileInfo.put("spatialReference", Map.of("wkid", service.wkid));
		List<Object> lods = new ArrayList<Object>();
		for (int level = 0; level < LEVELS; level++) {
			lods.add(Map.of("level", level, "resolution", resolution(level), "scale", scale(resolution(level))));
		}
		tileInfo.put("lods", lods);
		info.put("tileInfo", tileInfo);
		double[] full = fullExtent(service);
		info.put("initialExtent", extent(full, service.wkid));
		info.put("fullExtent", extent(full, service.wkid));
		info.put("minScale", 0);
		info.put("maxScale", 0);
		info.put("units", "esriDecimalDegrees");
		info.put("supportedImageFormatTypes", "PNG32,PNG24,PNG,JPG");
		info.put("capabilities", "Map,Query,Data");
		return info;
	}

	Object layerInfo(RestServer.Request request, Matcher path) throws Exception {
		MapServiceEndpoints.Service service = data.service(path.group(1));
		MapServiceEndpoints.Layer layer = service.layer(path.group(2));
		ObjectNode info = (ObjectNode) RestServer.MAPPER.readTree(layer.info.toString());
		info.remove("features");
		info.put("type", "Feature Layer");
		info.put("currentVersion", 10.11);
		info.put("defaultVisibility", true);
		info.put("parentLayer", (JsonNode) null);
		info.putArray("subLayers");
		info.put("minScale", 0);
		info.put("maxScale", 0);
		info.put("hasAttachments", false);
		info.put("capabilities", "Map,Query,Data");
		info.put("extent", RestServer.MAPPER.valueToTree(extent(fullExtent(service), service.wkid)));
		ObjectNode drawingInfo = info.putObject("drawingInfo");
		// Always replaces the layer's drawingInfo with one of two fixed renderers chosen only by
		// geometry type, where ArcGIS reports the layer's own configured renderer. Any non-polygon
		// layer, lines included, gets the red circle renderer.
		drawingInfo.put("renderer", renderer(layer));
		return info;
	}

	static JsonNode renderer(MapServiceEndpoints.Layer layer) throws IOException {
		return RestServer.MAPPER.readTree(layer.info.get("geometryType").asText().equals("esriGeometryPolygon") ? DISTRICTS_RENDERER : SCHOOLS_RENDERER);
	}

	Object tile(RestServer.Request request, Matcher path) throws Exception {
		MapServiceEndpoints.Service service = data.service(path.group(1));
		int level = Integer.parseInt(path.group(2)), row = Integer.parseInt(path.group(3)), col = Integer.parseInt(path.group(4));
		if (level < 0 || level >= LEVELS) {
			// the no-data tile: fully transparent
			return png(new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB), "nodata");
		}
		double size = TILE * resolution(level);
		double xmin = ORIGIN_X + col * size, ymax = ORIGIN_Y - row * size;
		List<Drawn> layers = new ArrayList<Drawn>();
		// the service lists its layers top first
		for (MapServiceEndpoints.Layer layer : service.layers) {
			layers.add(0, new Drawn(layer, renderer(layer), null));
		}
		BufferedImage image = draw(layers, new double[] { xmin, ymax - size, xmin + size, ymax }, TILE, TILE, true, service.wkid, service.wkid);
		return png(image, "tile-" + level + "-" + row + "-" + col);
	}

	/** A layer to draw: its features, renderer, definition expression and time filter. */
	static class Drawn {
		final MapServiceEndpoints.Layer layer;
		final JsonNode renderer;
		final WhereClause where;
		/** The time span shown (milliseconds), with the layer's time field; null for all. */
		long[] time;
		String timeField;

		Drawn(MapServiceEndpoints.Layer layer, JsonNode renderer, String definition) {
			this.layer = layer;
			this.renderer = renderer;
			this.where = new WhereClause(definition);
		}

		boolean shows(MapServiceEndpoints.Feature f) {
			if (!where.matches(f.attributes)) {
				return false;
			}
			if (time == null || timeField == null) {
				return true;
			}
			Object t = f.attributes.get(timeField);
			return t instanceof Number && ((Number) t).longValue() >= time[0] && ((Number) t).longValue() <= time[1];
		}
	}

	/**
	 * Export: f=image gives the PNG, f=json its description with an href to the image. Honours
	 * bbox, bboxSR, imageSR (4326 or web mercator), size, transparent, layers
	 * (show/hide/include/exclude), layerDefs, dynamicLayers, and time ("t" or "start, end" in
	 * milliseconds) for the layers with a time field whose layerTimeOptions do not turn useTime off.
	 */
	Object export(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		MapServiceEndpoints.Service service = data.service(path.group(1));
		String[] b = p.getOrDefault("bbox", "").split(",");
		if (b.length != 4) {
			throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Invalid bbox");
		}
		double[] bbox = { Double.parseDouble(b[0].trim()), Double.parseDouble(b[1].trim()), Double.parseDouble(b[2].trim()), Double.parseDouble(b[3].trim()) };
		int bboxWkid = GeometryJson.wkid(p.get("bboxSR"), service.wkid);
		int imageWkid = GeometryJson.wkid(p.get("imageSR"), bboxWkid);
		if (bboxWkid != imageWkid) {
			org.locationtech.jts.geom.Envelope e = GeometryJson.project(GeometryJson.FACTORY.toGeometry(
					new org.locationtech.jts.geom.Envelope(bbox[0], bbox[2], bbox[1], bbox[3])), bboxWkid, imageWkid).getEnvelopeInternal();
			bbox = new double[] { e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY() };
		}
		String[] s = p.getOrDefault("size", "400,400").split(",");
		int width = Integer.parseInt(s[0].trim()), height = Integer.parseInt(s[1].trim());
		List<Drawn> layers = layers(service, p);
		String time = p.get("time");
		if (time != null && !time.trim().isEmpty()) {
			String[] t = time.split(",");
			long start = Long.parseLong(t[0].trim()), end = Long.parseLong(t[t.length - 1].trim());
			JsonNode options = p.get("layerTimeOptions") == null ? null : RestServer.MAPPER.readTree(p.get("layerTimeOptions"));
			for (Drawn d : layers) {
				boolean useTime = options == null || options.path(String.valueOf(d.layer.id())).path("useTime").asBoolean(true);
				if (useTime) {
					d.time = new long[] { start, end };
					d.timeField = d.layer.info.path("timeInfo").path("startTimeField").getTextValue();
				}
			}
		}
		// Any f other than image, including none, gives the JSON description here. Its href points
		// back to this same export with f=image, where ArcGIS points to a generated image file.
		if (!"image".equals(p.get("f"))) {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			StringBuilder href = new StringBuilder(request.path).append("?f=image");
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (!e.getKey().equals("f")) {
					href.append('&').append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			reply.put("href", href.toString());
			reply.put("width", width);
			reply.put("height", height);
			reply.put("extent", extent(bbox, imageWkid));
			reply.put("scale", scale((bbox[2] - bbox[0]) / width));
			return reply;
		}
		// Always encodes PNG, whatever format is asked for. ArcGIS export honours format (for
		// example jpg or png8) and dpi, both ignored in this stub. Here the image is transparent
		// unless transparent=false, while ArcGIS defaults transparent to false.
		return png(draw(layers, bbox, width, height, !"false".equals(p.get("transparent")), service.wkid, imageWkid), null);
	}

	/** The layers an export draws, bottom first: the dynamic layers if given, else the service's, filtered by "layers". */
	static List<Drawn> layers(MapServiceEndpoints.Service service, Map<String, String> p) throws Exception {
		Map<String, String> definitions = new LinkedHashMap<String, String>();
		String defs = p.get("layerDefs");
		if (defs != null && !defs.isEmpty()) {
			if (defs.trim().startsWith("{")) {
				JsonNode json = RestServer.MAPPER.readTree(defs);
				for (Iterator<String> it = json.getFieldNames(); it.hasNext();) {
					String id = it.next();
					definitions.put(id, json.get(id).asText());
				}
			} else {
				for (String def : defs.split(";")) {
					int colon = def.indexOf(':');
					if (colon > 0) {
						definitions.put(def.substring(0, colon).trim(), def.substring(colon + 1));
					}
				}
			}
		}
		List<Drawn> out = new ArrayList<Drawn>();
		String dynamic = p.get("dynamicLayers");
		if (dynamic != null && !dynamic.isEmpty()) {
			// listed top first
			for (JsonNode d : RestServer.MAPPER.readTree(dynamic)) {
				JsonNode source = d.path("source");
				MapServiceEndpoints.Layer layer = service.layer(source.has("mapLayerId") ? source.get("mapLayerId").asText() : d.path("id").asText());
				JsonNode renderer = d.path("drawingInfo").get("renderer");
				String definition = d.path("definitionExpression").getTextValue();
				if (definition == null) {
					definition = definitions.get(d.path("id").asText());
				}
				out.add(0, new Drawn(layer, renderer != null ? renderer : renderer(layer), definition));
			}
			return out;
		}
		List<String> listed = new ArrayList<String>();
		String option = "show";
		String spec = p.get("layers");
		if (spec != null && spec.contains(":")) {
			option = spec.substring(0, spec.indexOf(':')).trim();
			for (String id : spec.substring(spec.indexOf(':') + 1).split(",")) {
				if (!id.trim().isEmpty()) {
					listed.add(id.trim());
				}
			}
		}
		// the service lists its layers top first
		for (MapServiceEndpoints.Layer layer : service.layers) {
			String id = String.valueOf(layer.id());
			boolean shown = spec == null || !spec.contains(":") ? true
					: option.equals("hide") || option.equals("exclude") ? !listed.contains(id) : option.equals("include") || listed.contains(id);
			if (shown) {
				out.add(0, new Drawn(layer, renderer(layer), definitions.get(id)));
			}
		}
		return out;
	}

	static Bytes png(BufferedImage image, String etag) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Bytes(out.toByteArray(), "image/png", etag == null ? null : "\"" + etag + "\"");
	}

	/** Draws the layers, bottom first, into an image of the bbox (in the spatial reference toWkid). */
	static BufferedImage draw(List<Drawn> layers, double[] bbox, int width, int height, boolean transparent, int fromWkid, int toWkid) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (!transparent) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.SrcOver);
		final AffineTransform t = new AffineTransform();
		t.scale(width / (bbox[2] - bbox[0]), -height / (bbox[3] - bbox[1]));
		t.translate(-bbox[0], -bbox[3]);
		ShapeWriter writer = new ShapeWriter(new PointTransformation() {
			public void transform(Coordinate src, Point2D dest) {
				t.transform(new Point2D.Double(src.x, src.y), dest);
			}
		});
		for (Drawn d : layers) {
			for (MapServiceEndpoints.Feature f : d.layer.features) {
				if (!d.shows(f)) {
					continue;
				}
				JsonNode symbol = symbol(d.renderer, f.attributes);
				if (symbol == null) {
					continue;
				}
				Geometry geometry = GeometryJson.project(f.geometry, fromWkid, toWkid);
				if (geometry instanceof Point) {
					Point2D at = t.transform(new Point2D.Double(((Point) geometry).getX(), ((Point) geometry).getY()), null);
					// Every point symbol is drawn as a filled circle whose size defaults to 8
					// points. Style, angle and offsets are ignored, where ArcGIS draws the marker
					// style it is given, such as square or diamond.
					double size = symbol.path("size").asDouble(8) * POINTS_TO_PIXELS;
					paint(g, new Ellipse2D.Double(at.getX() - size / 2, at.getY() - size / 2, size, size), color(symbol.get("color")), color(symbol.path("outline").get("color")),
							symbol.path("outline").path("width").asDouble(1));
				} else {
					Shape shape = writer.toShape(geometry);
					// Fill styles are ignored, so every polygon is filled solid; ArcGIS draws
					// hatched or empty fill styles as they are given.
					boolean line = symbol.path("type").asText().equals("esriSLS");
					paint(g, shape, line ? null : color(symbol.get("color")), line ? color(symbol.get("color")) : color(symbol.path("outline").get("color")),
							line ? symbol.path("width").asDouble(1) : symbol.path("outline").path("width").asDouble(1));
				}
			}
		}
		g.dispose();
		return image;
	}

	private static void paint(Graphics2D g, Shape shape, Color fill, Color line, double width) {
		if (fill != null) {
			g.setColor(fill);
			g.fill(shape);
		}
		if (line != null) {
			g.setColor(line);
			g.setStroke(new BasicStroke((float) (width * POINTS_TO_PIXELS)));
			g.draw(shape);
		}
	}

	static Color color(JsonNode array) {
		if (array == null || !array.isArray() || array.size() < 3) {
			return null;
		}
		return new Color(array.get(0).asInt(), array.get(1).asInt(), array.get(2).asInt(), array.size() > 3 ? array.get(3).asInt() : 255);
	}

	/** The symbol of a simple or unique value renderer for the attributes; null if none applies. */
	static JsonNode symbol(JsonNode renderer, Map<String, Object> attributes) {
		if (renderer == null) {
			return null;
		}
		// Only uniqueValue and simple renderers are read. A classBreaks renderer has no top-level
		// symbol, so its features get null and are skipped in draw, where ArcGIS draws them by
		// class.
		if (renderer.path("type").asText().equals("uniqueValue")) {
			Object value = attributes.get(renderer.path("field1").asText());
			for (JsonNode info : renderer.path("uniqueValueInfos")) {
				if (String.valueOf(value).equals(info.path("value").asText())) {
					return info.get("symbol");
				}
			}
			return renderer.get("defaultSymbol");
		}
		return renderer.get("symbol");
	}

	/** The legend entries of a renderer: its unique values, or the renderer itself. */
	static List<JsonNode> legendInfos(JsonNode renderer) {
		List<JsonNode> infos = new ArrayList<JsonNode>();
		if (renderer.has("uniqueValueInfos")) {
			for (JsonNode info : renderer.get("uniqueValueInfos")) {
				infos.add(info);
			}
		} else {
			infos.add(renderer);
		}
		return infos;
	}

	/** The swatches of legend entries, one below the other: 20 pixel squares filled with their symbols' colours. */
	static BufferedImage swatches(List<JsonNode> infos) {
		// Each swatch is a plain square of the fill colour, with no outline or marker shape, where
		// ArcGIS legend images render the actual symbol. An entry whose symbol has no colour array
		// passes null to setColor.
		BufferedImage swatches = new BufferedImage(20, 20 * infos.size(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = swatches.createGraphics();
		for (int i = 0; i < infos.size(); i++) {
			g.setColor(color(infos.get(i).get("symbol").get("color")));
			g.fillRect(2, 20 * i + 2, 16, 16);
		}
		g.dispose();
		return swatches;
	}

	/** The legend: per layer, a swatch of each symbol of its renderer. */
	Object legend(RestServer.Request request, Matcher path) throws Exception {
		MapServiceEndpoints.Service service = data.service(path.group(1));
		List<Object> layers = new ArrayList<Object>();
		for (MapServiceEndpoints.Layer layer : service.layers) {
			List<Object> legend = new ArrayList<Object>();
			for (JsonNode info : legendInfos(renderer(layer))) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("label", info.path("label").asText());
				item.put("url", "swatch" + legend.size());
				item.put("imageData", java.util.Base64.getEncoder().encodeToString(png(swatches(List.of(info)), null).body));
				item.put("contentType", "image/png");
				item.put("height", 20);
				item.put("width", 20);
				if (info.has("value")) {
					item.put("values", List.of(info.get("value").asText()));
				}
				legend.add(item);
			}
			Map<String, Object> l = new LinkedHashMap<String, Object>();
			l.put("layerId", layer.id());
			l.put("layerName", layer.name());
			l.put("layerType", "Feature Layer");
			l.put("minScale", 0);
			l.put("maxScale", 0);
			l.put("legend", legend);
			layers.add(l);
		}
		return Map.of("layers", layers);
	}
}
