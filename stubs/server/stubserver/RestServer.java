/*
 * Stand-in for the REST server the library talks to (services, token service, server info): a
 * small loopback HTTP server on the JDK's com.sun.net.httpserver, answering from the data files in
 * stubs/data. Used by the tests (in-process, port 0) and from the command line.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The server: routes a request path to an {@link Endpoint} and writes what it returns as JSON, or
 * a thrown {@link RestError} as {"error":{"code","message","details"}}.
 * <p>
 * Paths: {@code /arcgis/rest/info}, {@code /arcgis/tokens/generateToken},
 * {@code /arcgis/rest/services/<name>/<type>} for the services in services.json (those marked
 * "secured" ask for a token) and those the local server's admin endpoints create (LocalAdmin).
 */
public class RestServer {

	/** Answers one request; the returned object is written as JSON. */
	public interface Endpoint {
		Object handle(Request request, Matcher path) throws Exception;
	}

	/** A request: its path, the query and form parameters, and its headers. */
	public static class Request {
		public final String path;
		public final Map<String, String> params;
		public final HttpExchange exchange;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.path = exchange.getRequestURI().getPath();
			this.params = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	/** An error reply. */
	public static class RestError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final List<String> details;

		public RestError(int code, String message, String... details) {
			super(message);
			this.code = code;
			this.details = Arrays.asList(details);
		}
	}

	public static final ObjectMapper MAPPER = new ObjectMapper();
	public static final String REST = "/arcgis/rest";

	private final HttpServer server;
	private final Map<Pattern, Endpoint> routes = new LinkedHashMap<Pattern, Endpoint>();
	final File dataDir;
	final TokenService tokens;
	final LocalAdmin local;

	/**
	 * Starts a server on the loopback address.
	 *
	 * @param port the port, 0 for any free port.
	 * @param dataDir the folder of the data files.
	 */
	public RestServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.tokens = new TokenService(this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::dispatch);
		route(REST + "/info", (request, path) -> tokens.info());
		route("/arcgis/tokens/generateToken", (request, path) -> tokens.generateToken(request));
		new GPService(this);
		MapServiceImages.register(this);
		ImageServiceEndpoints.register(this);
		WmsEndpoints.register(this);
		FeatureServiceEndpoints.registerFeatureServices(this);
		route(REST + "/services/([^/]+/[A-Za-z]+Server)", this::service);
		NetworkService.register(this);
		MapServiceEndpoints.register(this);
		GeocodeEndpoints.register(this);
		local = new LocalAdmin(this);
		CsvFiles.register(server, dataDir);
		BasemapTiles.register(this, server);
		KmlConverter.register(server, dataDir);
		new PortalService(this);
		server.start();
	}

	/** Adds an endpoint for the paths that match a regular expression. */
	public void route(String pathRegex, Endpoint endpoint) {
		routes.put(Pattern.compile(pathRegex), endpoint);
	}

	/** @return the base URL, such as http://127.0.0.1:port */
	public String getBaseUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** @return the URL of the REST root, ending in "/rest". */
	public String getRestUrl() {
		return getBaseUrl() + REST;
	}

	public void stop() {
		server.stop(0);
	}

	/** Reads a JSON data file; services.json also holds the services that LocalAdmin created. */
	public JsonNode data(String name) throws IOException {
		JsonNode data = MAPPER.readTree(new File(dataDir, name));
		return name.equals("services.json") ? local.addTo(data) : data;
	}

	private Object service(Request request, Matcher path) throws Exception {
		JsonNode service = data("services.json").get(path.group(1));
		if (service == null) {
			throw new RestError(404, "Service " + path.group(1) + " not found");
		}
		if (service.path("secured").asBoolean()) {
			tokens.check(request);
		}
		return service.get("description");
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Object reply;
		try {
			Request request = new Request(exchange);
			reply = notFound(request.path);
			for (Map.Entry<Pattern, Endpoint> route : routes.entrySet()) {
				Matcher matcher = route.getKey().matcher(request.path);
				if (matcher.matches()) {
					reply = route.getValue().handle(request, matcher);
					break;
				}
			}
		} catch (RestError e) {
			reply = error(e.code, e.getMessage(), e.details);
		} catch (Exception e) {
			reply = error(500, "Unable to complete operation.", List.of(String.valueOf(e)));
		}
		if (reply instanceof MapServiceImages.Bytes) {
			((MapServiceImages.Bytes) reply).send(exchange);
			return;
		}
		byte[] body = MAPPER.writeValueAsBytes(reply);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Object notFound(String path) {
		return error(404, "Unable to find " + path, new ArrayList<String>());
	}

	private static Object error(int code, String message, List<String> details) {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", code);
		error.put("message", message);
		error.put("details", details);
		return Map.of("error", error);
	}

	/**
	 * Runs the server until the process ends.
	 *
	 * @param args the port (0 for any free port) and optionally the data folder (default
	 *        stubs/data).
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		RestServer server = new RestServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println(server.getBaseUrl());
	}
}
