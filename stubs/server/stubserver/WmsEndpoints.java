/*
 * Part of the stand-in REST server (see RestServer): the map services of stubs/data/town.json as
 * WMS 1.3.0 services (GetCapabilities, GetMap, GetLegendGraphic), drawn as MapServiceImages draws
 * them.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Path: {@code /arcgis/services/<name>/MapServer/WMSServer?SERVICE=WMS&REQUEST=...} (parameter
 * names in any case). The layers are named by their names in town.json; GetMap draws the LAYERS
 * listed, the first at the bottom, in CRS:84 (lon/lat), EPSG:4326 (lat/lon axis order) or
 * EPSG:3857. GetLegendGraphic draws the LAYER's legend as the map service's legend does, its
 * swatches one below the other; each layer's style names it as its LegendURL.
 */
public class WmsEndpoints {

	private final MapServiceEndpoints data;

	WmsEndpoints(RestServer server) {
		this.data = new MapServiceEndpoints(server);
	}

	/** Adds the endpoint to the server. */
	public static void register(RestServer server) {
		WmsEndpoints endpoints = new WmsEndpoints(server);
		server.route("/arcgis/services/([^/]+)/MapServer/WMSServer", endpoints::handle);
	}

	Object handle(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		p.putAll(request.params);
		MapServiceEndpoints.Service service = data.service(path.group(1));
		String url = "http://" + request.header("Host") + request.path;
		// The SERVICE parameter is never read, so a request without SERVICE=WMS is still answered
		// here, although WMS requires it.
		if ("GetCapabilities".equalsIgnoreCase(p.get("REQUEST"))) {
			return capabilities(path.group(1), service, url);
		}
		if ("GetLegendGraphic".equalsIgnoreCase(p.get("REQUEST"))) {
			MapServiceEndpoints.Layer layer = layer(service, p.getOrDefault("LAYER", ""));
			return layer == null ? exception("LayerNotDefined", "Layer not defined: " + p.get("LAYER"))
					: MapServiceImages.png(MapServiceImages.swatches(MapServiceImages.legendInfos(MapServiceImages.renderer(layer))), null);
		}
		// GetFeatureInfo, the WMS operation for queryable layers, is not answered by this stub and
		// gets OperationNotSupported instead.
		if (!"GetMap".equalsIgnoreCase(p.get("REQUEST"))) {
			return exception("OperationNotSupported", "Request not supported: " + p.get("REQUEST"));
		}
		// WMS makes CRS (SRS in 1.1.1), WIDTH and HEIGHT required in GetMap, but this stub fills
		// in CRS:84 and 256 pixels when they are missing instead of refusing the request.
		String crs = p.getOrDefault("CRS", p.getOrDefault("SRS", "CRS:84")).toUpperCase();
		int wkid = crs.equals("CRS:84") || crs.equals("EPSG:4326") ? 4326 : crs.equals("EPSG:3857") || crs.equals("EPSG:102100") ? 3857 : -1;
		if (wkid < 0) {
			return exception("InvalidCRS", "CRS not supported: " + crs);
		}
		String[] b = p.getOrDefault("BBOX", "").split(",");
		if (b.length != 4) {
			return exception("MissingParameterValue", "BBOX");
		}
		double[] v = new double[4];
		for (int i = 0; i < 4; i++) {
			v[i] = Double.parseDouble(b[i].trim());
		}
		boolean latLon = crs.equals("EPSG:4326") && !"1.1.1".equals(p.get("VERSION"));
		double[] bbox = latLon ? new double[] { v[1], v[0], v[3], v[2] } : v;
		int width = Integer.parseInt(p.getOrDefault("WIDTH", "256").trim()), height = Integer.parseInt(p.getOrDefault("HEIGHT", "256").trim());
		List<MapServiceImages.Drawn> layers = new ArrayList<MapServiceImages.Drawn>();
		for (String name : p.getOrDefault("LAYERS", "").split(",")) {
			MapServiceEndpoints.Layer found = layer(service, name);
			if (found == null) {
				return exception("LayerNotDefined", "Layer not defined: " + name);
			}
			layers.add(new MapServiceImages.Drawn(found, MapServiceImages.renderer(found), null));
		}
		// FORMAT and STYLES, also required by WMS, are ignored here: the image always comes from
		// MapServiceImages.png with each layer's own renderer, whatever format or style was asked
		// for.
		return MapServiceImages.png(MapServiceImages.draw(layers, bbox, width, height, !"FALSE".equalsIgnoreCase(p.get("TRANSPARENT")), service.wkid, wkid), null);
	}

	/** The layer of the service with the name, or null. */
	private static MapServiceEndpoints.Layer layer(MapServiceEndpoints.Service service, String name) {
		for (MapServiceEndpoints.Layer layer : service.layers) {
			if (layer.name().equals(name.trim())) {
				return layer;
			}
		}
		return null;
	}

	static MapServiceImages.Bytes exception(String code, String message) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.3.0\" xmlns=\"http://www.opengis.net/ogc\">"
				+ "<ServiceException code=\"" + code + "\">" + message.replace("&", "&amp;").replace("<", "&lt;") + "</ServiceException></ServiceExceptionReport>";
		return new MapServiceImages.Bytes(xml.getBytes(StandardCharsets.UTF_8), "text/xml", null);
	}

	static MapServiceImages.Bytes capabilities(String name, MapServiceEndpoints.Service service, String url) throws IOException {
		double[] e = MapServiceImages.fullExtent(service);
		StringBuilder x = new StringBuilder();
		x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
		x.append("<Service><Name>WMS</Name><Title>").append(name).append("</Title><Abstract>Stand-in WMS of ").append(name)
				.append("</Abstract><OnlineResource xlink:type=\"simple\" xlink:href=\"").append(url).append("\"/></Service>\n");
		x.append("<Capability><Request>\n");
		for (String[] op : new String[][] { { "GetCapabilities", "text/xml" }, { "GetMap", "image/png" } }) {
			x.append("<").append(op[0]).append("><Format>").append(op[1]).append("</Format><DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"")
					.append(url).append("?\"/></Get></HTTP></DCPType></").append(op[0]).append(">\n");
		}
		x.append("</Request><Exception><Format>XML</Format></Exception>\n");
		x.append("<Layer><Title>").append(name).append("</Title><CRS>EPSG:4326</CRS><CRS>CRS:84</CRS>\n");
		x.append(box(e));
		// bottom first (the service lists them top first), so that a GetMap of them in this order draws them as the service does
		List<MapServiceEndpoints.Layer> bottomUp = new ArrayList<MapServiceEndpoints.Layer>(service.layers);
		java.util.Collections.reverse(bottomUp);
		for (MapServiceEndpoints.Layer layer : bottomUp) {
			x.append("<Layer queryable=\"1\"><Name>").append(layer.name()).append("</Name><Title>").append(layer.name()).append("</Title>\n");
			x.append(box(e));
			x.append("<Style><Name>default</Name><Title>default</Title><LegendURL width=\"20\" height=\"").append(20 * MapServiceImages.legendInfos(MapServiceImages.renderer(layer)).size())
					.append("\"><Format>image/png</Format><OnlineResource xlink:type=\"simple\" xlink:href=\"").append(url)
					.append("?SERVICE=WMS&amp;VERSION=1.3.0&amp;REQUEST=GetLegendGraphic&amp;FORMAT=image/png&amp;LAYER=").append(layer.name()).append("\"/></LegendURL></Style></Layer>\n");
		}
		x.append("</Layer></Capability></WMS_Capabilities>\n");
		return new MapServiceImages.Bytes(x.toString().getBytes(StandardCharsets.UTF_8), "text/xml", null);
	}

	private static String box(double[] e) {
		return "<EX_GeographicBoundingBox><westBoundLongitude>" + e[0] + "</westBoundLongitude><eastBoundLongitude>" + e[2]
				+ "</eastBoundLongitude><southBoundLatitude>" + e[1] + "</southBoundLatitude><northBoundLatitude>" + e[3]
				+ "</northBoundLatitude></EX_GeographicBoundingBox>\n<BoundingBox CRS=\"EPSG:4326\" minx=\"" + e[1] + "\" miny=\"" + e[0] + "\" maxx=\"" + e[3]
				+ "\" maxy=\"" + e[2] + "\"/>\n<BoundingBox CRS=\"CRS:84\" minx=\"" + e[0] + "\" miny=\"" + e[1] + "\" maxx=\"" + e[2] + "\" maxy=\"" + e[3] + "\"/>\n";
	}
}
