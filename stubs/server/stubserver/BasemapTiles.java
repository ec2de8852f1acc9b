/*
 * Part of the stand-in REST server (stubs/server): the basemap tile services that the imagery
 * (quadkey) layer and the OpenStreetMap-scheme layer read, with the settings of
 * stubs/data/basemaps.json. Tiles are drawn with Java2D: the town of town.json, in web mercator,
 * on the background colour of the style.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Paths: {@code /imagery/REST/V1/Imagery/Metadata/<style>?mv=v1&key=<key>} (the imagery metadata:
 * image URL template, subdomains, tile size, logo and copyright; an unknown key is refused with
 * 401 and authenticationResultCode InvalidCredentials), {@code /imagery/tiles/<subdomain>/<style>/<quadkey>.png},
 * {@code /imagery/logo.png} and {@code /osm/<server>/<z>/<x>/<y>.png} (the OpenStreetMap tile scheme).
 */
class BasemapTiles {

	static final double HALF_WORLD = 20037508.342789244;
	private static final Pattern METADATA = Pattern.compile("/imagery/REST/V1/Imagery/Metadata/(\\w+)");
	private static final Pattern IMAGERY_TILE = Pattern.compile("/imagery/tiles/\\w+/(\\w+)/([0-3]+)\\.png");
	private static final Pattern OSM_TILE = Pattern.compile("/osm/\\w+/(\\d+)/(\\d+)/(\\d+)\\.png");

	private final RestServer server;

	private BasemapTiles(RestServer server) {
		this.server = server;
	}

	/** Adds the contexts /imagery/ and /osm/ to the server. */
	static void register(RestServer rest, HttpServer server) {
		BasemapTiles tiles = new BasemapTiles(rest);
		server.createContext("/imagery/", tiles::imagery);
		server.createContext("/osm/", tiles::osm);
	}

	private void imagery(HttpExchange exchange) throws IOException {
		try {
			RestServer.Request request = new RestServer.Request(exchange);
			JsonNode settings = server.data("basemaps.json").get("imagery");
			Matcher m;
			if ((m = METADATA.matcher(request.path)).matches()) {
				metadata(exchange, request, settings, m.group(1));
			} else if ((m = IMAGERY_TILE.matcher(request.path)).matches() && settings.get("styles").has(m.group(1))) {
				// the quadkey: one digit a level, 1 for the column's bit and 2 for the row's
				String quadkey = m.group(2);
				int x = 0, y = 0;
				for (char digit : quadkey.toCharArray()) {
					x = x * 2 + ((digit - '0') & 1);
					y = y * 2 + ((digit - '0') >> 1);
				}
				send(exchange, 200, "image/png", tile(quadkey.length(), x, y, MapServiceImages.color(settings.get("styles").get(m.group(1)))));
			} else if (request.path.equals("/imagery/logo.png")) {
				BufferedImage logo = new BufferedImage(48, 16, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = logo.createGraphics();
				g.setColor(MapServiceImages.color(settings.get("logo")));
				g.fillRect(0, 0, 48, 16);
				g.dispose();
				send(exchange, 200, "image/png", MapServiceImages.png(logo, null).body);
			} else {
				send(exchange, 404, "text/plain", ("Unable to find " + request.path).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/** The imagery metadata of a style for a key; 401 for a key that is not listed. */
	private void metadata(HttpExchange exchange, RestServer.Request request, JsonNode settings, String style) throws IOException {
		String base = "http://" + exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort() + "/imagery";
		boolean known = false;
		for (JsonNode key : settings.get("keys")) {
			known |= key.asText().equals(request.params.get("key"));
		}
		int status = !known ? 401 : settings.get("styles").has(style) ? 200 : 400;
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("authenticationResultCode", known ? "ValidCredentials" : "InvalidCredentials");
		reply.put("brandLogoUri", base + "/logo.png");
		reply.put("copyright", settings.get("copyright").asText());
		List<Object> resources = new ArrayList<Object>();
		if (status == 200) {
			Map<String, Object> resource = new LinkedHashMap<String, Object>();
			resource.put("imageUrl", base + "/tiles/{subdomain}/" + style + "/{quadkey}.png?mkt={culture}");
			resource.put("imageUrlSubdomains", settings.get("subdomains"));
			resource.put("imageWidth", 256);
			resource.put("imageHeight", 256);
			resource.put("zoomMin", settings.get("zoomMin"));
			resource.put("zoomMax", settings.get("zoomMax"));
			resources.add(resource);
		}
		reply.put("resourceSets", status == 200 ? List.of(Map.of("estimatedTotal", 1, "resources", resources)) : List.of());
		reply.put("statusCode", status);
		reply.put("statusDescription", status == 200 ? "OK" : status == 401 ? "Unauthorized" : "Bad Request");
		reply.put("traceId", Long.toHexString(System.nanoTime()));
		send(exchange, status, "application/json", RestServer.MAPPER.writeValueAsBytes(reply));
	}

	private void osm(HttpExchange exchange) throws IOException {
		try {
			Matcher m = OSM_TILE.matcher(exchange.getRequestURI().getPath());
			JsonNode settings = server.data("basemaps.json").get("osm");
			if (m.matches() && Integer.parseInt(m.group(1)) <= settings.get("zoomMax").asInt()) {
				send(exchange, 200, "image/png", tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
						MapServiceImages.color(settings.get("background"))));
			} else {
				send(exchange, 404, "text/plain", "Tile not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/** The web mercator tile x, y of zoom level z (2^z tiles across): the town on the background. */
	private byte[] tile(int z, int x, int y, Color background) throws Exception {
		double size = 2 * HALF_WORLD / (1L << z);
		double xmin = -HALF_WORLD + x * size, ymax = HALF_WORLD - y * size;
		MapServiceEndpoints.Service town = new MapServiceEndpoints.Service(server.data("town.json").get("Town"));
		List<MapServiceImages.Drawn> layers = new ArrayList<MapServiceImages.Drawn>();
		for (MapServiceEndpoints.Layer layer : town.layers) {
			layers.add(0, new MapServiceImages.Drawn(layer, MapServiceImages.renderer(layer), null));
		}
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 256, 256);
		g.drawImage(MapServiceImages.draw(layers, new double[] { xmin, ymax - size, xmin + size, ymax }, 256, 256, true, town.wkid, 102100), 0, 0, null);
		g.dispose();
		return MapServiceImages.png(image, null).body;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
