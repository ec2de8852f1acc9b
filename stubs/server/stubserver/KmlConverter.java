/*
 * Part of the stand-in REST server (stubs/server): the hosted KML converter that KML layers call,
 * and a plain web host for the KML files of stubs/data/kml. The converter reads the KML document at
 * the given URL (http or file) with the JDK's XML parser and answers its placemarks as a feature
 * collection with one layer per geometry type, with its folders and network links.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Paths: {@code /sharing/kml?url=<kml>&outSR={"wkid":n}} (the conversion) and {@code /kml/<name>}
 * (the files of the data folder's kml folder).
 * <p>
 * The answer: {@code featureCollection.layers[]} (layerDefinition, featureSet, popupInfo) for the
 * points, lines and polygons, each feature with the attributes id, name and description and the
 * symbol of its KML style; {@code folders[]} (the document first, then each Folder) listing
 * {@code featureInfos} {id, type}; {@code networkLinks[]} with the values of their Link (a relative
 * href resolved against the document's URL); {@code lookAtExtent}; {@code kmlVersion}. Placemarks,
 * folders and network links are numbered in document order.
 */
class KmlConverter {

	private static final String[] TYPES = { "esriGeometryPoint", "esriGeometryPolyline", "esriGeometryPolygon" };

	/**
	 * Conversions run here, off the server's one dispatching thread, which must stay free to
	 * answer the converter's own requests for the KML files this server hosts.
	 */
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "kml-converter");
		t.setDaemon(true);
		return t;
	});

	/** Adds the converter and the file host to the server. */
	static void register(HttpServer server, File dataDir) {
		server.createContext("/sharing/kml", exchange -> WORKERS.execute(() -> answer(exchange)));
		File folder = new File(dataDir, "kml");
		server.createContext("/kml/", exchange -> serve(exchange, folder));
	}

	/** Writes the conversion's JSON, or an error as {"error":{"code","message","details"}}. */
	private static void answer(HttpExchange exchange) {
		Object reply;
		try {
			reply = convert(new RestServer.Request(exchange));
		} catch (RestServer.RestError e) {
			reply = Map.of("error", Map.of("code", e.code, "message", e.getMessage(), "details", e.details));
		} catch (Exception e) {
			reply = Map.of("error", Map.of("code", 500, "message", "Unable to load KML", "details", List.of(String.valueOf(e))));
		}
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] body = RestServer.MAPPER.writeValueAsBytes(reply);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			out.write(body);
		} catch (IOException e) {
			exchange.close();
		}
	}

	/** One conversion: the state while the document is walked. */
	private final int wkid;
	private final URL base;
	private final Map<String, Element> styles = new LinkedHashMap<String, Element>();
	private final List<List<Object>> features = new ArrayList<List<Object>>();
	private final List<Object> folders = new ArrayList<Object>();
	private final List<Object> links = new ArrayList<Object>();
	private final Envelope extent = new Envelope();
	private int nextId;

	private KmlConverter(URL base, int wkid) {
		this.base = base;
		this.wkid = wkid;
		for (int i = 0; i < TYPES.length; i++) {
			features.add(new ArrayList<Object>());
		}
	}

	static Object convert(RestServer.Request request) throws Exception {
		String url = request.params.get("url");
		if (url == null || url.isEmpty()) {
			throw new RestServer.RestError(400, "Unable to load KML", "url is required");
		}
		KmlConverter converter = new KmlConverter(new URL(url), GeometryJson.wkid(request.params.get("outSR"), 4326));
		Document document;
		try (InputStream in = converter.base.openStream()) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw new RestServer.RestError(400, "Unable to load KML", "Unable to read " + url + ": " + e);
		}
		Element root = document.getDocumentElement();
		for (Element style : descendants(root, "Style")) {
			converter.styles.put(style.getAttribute("id"), style);
		}
		Element top = first(root, "Document") != null ? first(root, "Document") : first(root, "Folder") != null ? first(root, "Folder") : root;
		converter.folder(top);

		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		List<Object> layers = new ArrayList<Object>();
		for (int i = 0; i < TYPES.length; i++) {
			if (!converter.features.get(i).isEmpty()) {
				layers.add(converter.layer(i));
			}
		}
		reply.put("featureCollection", Map.of("layers", layers));
		reply.put("featureInfos", ((Map<?, ?>) converter.folders.get(0)).get("featureInfos"));
		reply.put("folders", converter.folders);
		reply.put("networkLinks", converter.links);
		if (!converter.extent.isNull()) {
			Map<String, Object> lookAt = new LinkedHashMap<String, Object>();
			lookAt.put("xmin", converter.extent.getMinX());
			lookAt.put("ymin", converter.extent.getMinY());
			lookAt.put("xmax", converter.extent.getMaxX());
			lookAt.put("ymax", converter.extent.getMaxY());
			lookAt.put("spatialReference", Map.of("wkid", converter.wkid));
			reply.put("lookAtExtent", lookAt);
		}
		String namespace = root.getAttribute("xmlns");
		reply.put("kmlVersion", namespace.matches(".*/kml/\\d+\\.\\d+") ? namespace.substring(namespace.lastIndexOf('/') + 1) : "2.2");
		return reply;
	}

	/** Walks a container (the document or a folder): returns its id after listing it and its features. */
	private int folder(Element container) throws Exception {
		int id = nextId++;
		Map<String, Object> folder = new LinkedHashMap<String, Object>();
		List<Object> infos = new ArrayList<Object>();
		folder.put("id", id);
		folder.put("name", text(container, "name"));
		folder.put("visibility", !"0".equals(text(container, "visibility")));
		folder.put("featureInfos", infos);
		folders.add(folder);
		for (Node n = container.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String name = e.getTagName();
			if (name.equals("Folder") || name.equals("Document")) {
				infos.add(Map.of("id", folder(e), "type", "Folder"));
			} else if (name.equals("Placemark")) {
				int type = placemark(e);
				if (type >= 0) {
					infos.add(Map.of("id", nextId - 1, "type", TYPES[type]));
				}
			} else if (name.equals("NetworkLink")) {
				infos.add(Map.of("id", link(e), "type", "NetworkLink"));
			}
		}
		return id;
	}

	/** Adds a placemark's feature to the layer of its geometry; returns the layer's index, -1 if it has no geometry read here. */
	private int placemark(Element placemark) throws Exception {
		Geometry geometry = null;
		int type = -1;
		Element e;
		if ((e = first(placemark, "Point")) != null) {
			geometry = GeometryJson.FACTORY.createPoint(coordinates(e)[0]);
			type = 0;
		} else if ((e = first(placemark, "LineString")) != null) {
			geometry = GeometryJson.FACTORY.createLineString(coordinates(e));
			type = 1;
		} else if ((e = first(placemark, "Polygon")) != null) {
			Element outer = first(first(e, "outerBoundaryIs"), "LinearRing");
			List<LinearRing> holes = new ArrayList<LinearRing>();
			for (Element inner : descendants(e, "innerBoundaryIs")) {
				holes.add(GeometryJson.FACTORY.createLinearRing(coordinates(first(inner, "LinearRing"))));
			}
			geometry = GeometryJson.FACTORY.createPolygon(GeometryJson.FACTORY.createLinearRing(coordinates(outer)), holes.toArray(new LinearRing[0]));
			type = 2;
		}
		if (geometry == null) {
			return -1;
		}
		geometry = GeometryJson.project(geometry, 4326, wkid);
		extent.expandToInclude(geometry.getEnvelopeInternal());
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("id", nextId++);
		attributes.put("name", text(placemark, "name"));
		attributes.put("description", text(placemark, "description"));
		Map<String, Object> feature = new LinkedHashMap<String, Object>();
		feature.put("geometry", GeometryJson.write(geometry));
		feature.put("attributes", attributes);
		Element style = first(placemark, "Style");
		String styleUrl = text(placemark, "styleUrl");
		if (style == null && styleUrl != null && styleUrl.startsWith("#")) {
			style = styles.get(styleUrl.substring(1));
		}
		if (style != null) {
			feature.put("symbol", symbol(type, style));
		}
		features.get(type).add(feature);
		return type;
	}

	/** Lists a network link with the values of its Link; returns its id. */
	private int link(Element networkLink) throws Exception {
		int id = nextId++;
		Map<String, Object> link = new LinkedHashMap<String, Object>();
		link.put("id", id);
		link.put("name", text(networkLink, "name"));
		Element l = first(networkLink, "Link") != null ? first(networkLink, "Link") : first(networkLink, "Url");
		if (l != null) {
			String href = text(l, "href");
			link.put("href", href == null ? null : new URL(base, href.trim()).toString());
			for (String name : new String[] { "refreshMode", "viewRefreshMode", "viewFormat", "httpQuery" }) {
				if (text(l, name) != null) {
					link.put(name, text(l, name));
				}
			}
			for (String name : new String[] { "refreshInterval", "viewRefreshTime", "viewBoundScale" }) {
				if (text(l, name) != null) {
					link.put(name, Double.parseDouble(text(l, name)));
				}
			}
		}
		links.add(link);
		return id;
	}

	/** A layer of the collection: its definition (fields, default renderer), its features and its popup. */
	private Map<String, Object> layer(int type) throws Exception {
		Map<String, Object> definition = new LinkedHashMap<String, Object>();
		definition.put("name", new String[] { "Points", "Lines", "Polygons" }[type]);
		definition.put("type", "Feature Layer");
		definition.put("geometryType", TYPES[type]);
		definition.put("objectIdField", "id");
		definition.put("fields", List.of(Map.of("name", "id", "type", "esriFieldTypeOID", "alias", "id"),
				Map.of("name", "name", "type", "esriFieldTypeString", "alias", "Name", "length", 512),
				Map.of("name", "description", "type", "esriFieldTypeString", "alias", "Description", "length", 4096)));
		definition.put("drawingInfo", Map.of("renderer", Map.of("type", "simple", "symbol", symbol(type, null))));
		definition.put("extent", Map.of("xmin", extent.getMinX(), "ymin", extent.getMinY(), "xmax", extent.getMaxX(), "ymax", extent.getMaxY(),
				"spatialReference", Map.of("wkid", wkid)));
		Map<String, Object> featureSet = new LinkedHashMap<String, Object>();
		featureSet.put("geometryType", TYPES[type]);
		featureSet.put("spatialReference", Map.of("wkid", wkid));
		featureSet.put("features", features.get(type));
		Map<String, Object> layer = new LinkedHashMap<String, Object>();
		layer.put("layerDefinition", definition);
		layer.put("featureSet", featureSet);
		layer.put("popupInfo", Map.of("title", "{name}", "description", "{description}"));
		return layer;
	}

	/** The symbol of a geometry type in a KML style (IconStyle, LineStyle, PolyStyle), or KML's defaults without one. */
	private static Map<String, Object> symbol(int type, Element style) {
		Element icon = style == null ? null : first(style, "IconStyle");
		Element line = style == null ? null : first(style, "LineStyle");
		Element poly = style == null ? null : first(style, "PolyStyle");
		Map<String, Object> symbol = new LinkedHashMap<String, Object>();
		if (type == 0) {
			double scale = icon != null && text(icon, "scale") != null ? Double.parseDouble(text(icon, "scale")) : 1;
			symbol.put("type", "esriSMS");
			symbol.put("style", "esriSMSCircle");
			symbol.put("color", color(icon, new int[] { 255, 255, 0, 255 }));
			symbol.put("size", 8 * scale);
			symbol.put("outline", Map.of("type", "esriSLS", "style", "esriSLSSolid", "color", new int[] { 0, 0, 0, 255 }, "width", 1));
			return symbol;
		}
		Map<String, Object> outline = new LinkedHashMap<String, Object>();
		outline.put("type", "esriSLS");
		outline.put("style", "esriSLSSolid");
		outline.put("color", color(line, new int[] { 255, 255, 255, 255 }));
		outline.put("width", line != null && text(line, "width") != null ? Double.parseDouble(text(line, "width")) : 1);
		if (type == 1) {
			return outline;
		}
		symbol.put("type", "esriSFS");
		symbol.put("style", "esriSFSSolid");
		symbol.put("color", color(poly, new int[] { 255, 255, 255, 255 }));
		symbol.put("outline", outline);
		return symbol;
	}

	/** A KML colour (aabbggrr in hex) as [r,g,b,a]. */
	private static int[] color(Element substyle, int[] fallback) {
		String hex = substyle == null ? null : text(substyle, "color");
		if (hex == null || !hex.trim().matches("[0-9a-fA-F]{8}")) {
			return fallback;
		}
		long v = Long.parseLong(hex.trim(), 16);
		return new int[] { (int) (v & 0xff), (int) (v >> 8 & 0xff), (int) (v >> 16 & 0xff), (int) (v >> 24 & 0xff) };
	}

	/** The coordinates "lon,lat[,alt] ..." of an element's coordinates child. */
	private static Coordinate[] coordinates(Element geometry) {
		String[] tuples = text(geometry, "coordinates").trim().split("\\s+");
		Coordinate[] coordinates = new Coordinate[tuples.length];
		for (int i = 0; i < tuples.length; i++) {
			String[] c = tuples[i].split(",");
			coordinates[i] = new Coordinate(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
		}
		return coordinates;
	}

	/** The first child element of the name; null if there is none. */
	private static Element first(Element parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The trimmed text of the first child element of the name; null if there is none. */
	private static String text(Element parent, String name) {
		Element e = first(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static List<Element> descendants(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		org.w3c.dom.NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static void serve(HttpExchange exchange, File folder) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/kml/".length());
		File file = new File(folder, name);
		boolean found = !name.contains("/") && !name.startsWith(".") && file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath()) : ("File " + name + " not found").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", found ? "application/vnd.google-earth.kml+xml" : "text/plain");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
