/*
 * Part of the stand-in REST server (stubs/server): the local server's admin endpoints, which the
 * real local server serves behind its licence check. /admin/createService makes a map, feature,
 * geocode or GP service from a package file in the stand-in's own plain format (JSON, see
 * stubs/data/local), /admin/deleteService removes one and /admin/shutdown removes them all. The
 * created services are served like those of services.json.
 */
package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

import stubserver.RestServer.RestError;

class LocalAdmin {

	private final RestServer server;
	/** The descriptions of the created services, keyed by name/type. */
	private final Map<String, JsonNode> services = new ConcurrentHashMap<String, JsonNode>();
	private final AtomicInteger processIds = new AtomicInteger(1000);

	LocalAdmin(RestServer server) {
		this.server = server;
		server.route(RestServer.REST + "/admin/createService", (request, path) -> create(request.params));
		server.route(RestServer.REST + "/admin/deleteService", (request, path) -> Map.of("success", delete(request.params.get("name"))));
		server.route(RestServer.REST + "/admin/shutdown", (request, path) -> {
			services.clear();
			return Map.of("success", true);
		});
	}

	/** Adds the created services to the services of services.json. */
	JsonNode addTo(JsonNode data) {
		for (Map.Entry<String, JsonNode> service : services.entrySet()) {
			((ObjectNode) data).putObject(service.getKey()).put("description", service.getValue());
		}
		return data;
	}

	private Object create(Map<String, String> params) throws Exception {
		String name = params.get("name");
		String type = params.get("type");
		if (name == null || name.isEmpty() || name.contains("/")) {
			throw new RestError(400, "Invalid service name: " + name);
		}
		for (String key : services.keySet()) {
			if (key.startsWith(name + "/")) {
				throw new RestError(400, "Unable to create service " + name, "A service named " + name + " already exists");
			}
		}
		File file = new File(String.valueOf(params.get("filePath")));
		if (!file.isFile()) {
			throw new RestError(500, "Unable to create service " + name, "File " + file + " not found");
		}
		JsonNode pack = RestServer.MAPPER.readTree(file);
		String kind = pack.path("package").asText();
		Map<String, JsonNode> created = new LinkedHashMap<String, JsonNode>();
		if ("MapServer".equals(type) && kind.equals("map")) {
			ObjectNode description = (ObjectNode) pack.get("description");
			description.put("maxRecordCount", Integer.parseInt(params.getOrDefault("maxRecords", "1000")));
			description.put("supportsDynamicLayers", params.containsKey("enableDynamicLayers"));
			if (params.containsKey("editable")) {
				created.put("FeatureServer", description);
			}
			created.put("MapServer", description);
		} else if ("GeocodeServer".equals(type) && kind.equals("geocode") && pack.path("locators").has(params.get("locator"))) {
			created.put("GeocodeServer", pack.path("locators").get(params.get("locator")));
		} else if ("GPServer".equals(type) && kind.equals("gp")) {
			ObjectNode description = (ObjectNode) pack.get("description");
			description.put("executionType", params.containsKey("asynchronous") ? "esriExecutionTypeAsynchronous" : "esriExecutionTypeSynchronous");
			created.put("GPServer", description);
			if (params.containsKey("mapserver")) {
				created.put("MapServer", RestServer.MAPPER.readTree("{\"mapName\":\"" + name + "\",\"layers\":[],\"tables\":[]}"));
			}
		} else {
			throw new RestError(500, "Unable to create service " + name,
					"Package " + file.getName() + " holds no " + type + (params.containsKey("locator") ? " with locator " + params.get("locator") : ""));
		}
		List<Map<String, String>> endpoints = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, JsonNode> service : created.entrySet()) {
			services.put(name + "/" + service.getKey(), service.getValue());
			endpoints.add(Map.of("type", service.getKey(), "url", server.getRestUrl() + "/services/" + name + "/" + service.getKey()));
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("name", name);
		reply.put("type", type);
		reply.put("processId", processIds.incrementAndGet());
		reply.put("endpoints", endpoints);
		return reply;
	}

	private boolean delete(String name) {
		return services.keySet().removeIf(key -> key.startsWith(name + "/"));
	}
}
