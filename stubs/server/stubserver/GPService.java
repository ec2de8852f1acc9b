/*
 * Stand-in for a geoprocessing service of the REST server ({rest}/services/Tools/GPServer): the
 * service and the two tasks described in stubs/data/geoprocessing.json, "Buffer" (synchronous,
 * {task}/execute) and "BufferJob" (asynchronous, {task}/submitJob and {task}/jobs/{id}, /cancel,
 * /results/{name}). Both buffer the input features by a linear-unit distance with the project's
 * geometry engine (GeometryEngine, whose engine library ArcGISRuntime.initialize() loads) and
 * return the polygons with figures computed from them. A job moves one step each time its status
 * is asked for: submitted, executing, then succeeded or failed. A succeeded job also has the
 * result "Output_Map" (GPMapImage, GPResultMaps), which with a bbox is an export of its polygons.
 * Each run's "Output_Raster" (GPRasterData) names a PNG file of its polygons drawn whole (GPResultMaps).
 * The engine's geometries carry no m values, so returnM keeps none.
 */
package stubserver;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.MissingNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The geoprocessing service: its info, its tasks, their runs and jobs.
 */
public class GPService {

	static final String DATA = "geoprocessing.json";
	static final String SUBMITTED = "esriJobSubmitted", EXECUTING = "esriJobExecuting", SUCCEEDED = "esriJobSucceeded",
			FAILED = "esriJobFailed", CANCELLED = "esriJobCancelled";
	/** Request parameters that are not task parameters. */
	static final List<String> GENERAL = List.of("f", "token", "env:outSR", "env:processSR", "returnZ", "returnM");
	/** Linear unit codes by the names the service uses. */
	static final Map<String, Integer> UNITS = Map.of("esriMeters", LinearUnit.Code.METER, "esriKilometers",
			LinearUnit.Code.KILOMETER, "esriFeet", LinearUnit.Code.FOOT, "esriYards", LinearUnit.Code.YARD, "esriMiles",
			LinearUnit.Code.MILE_STATUTE, "esriNauticalMiles", LinearUnit.Code.NAUTICAL_MILE);

	private final RestServer server;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	/** The results of each run, by the id of its job or execution. */
	private final Map<String, Map<String, ObjectNode>> outputs = new ConcurrentHashMap<String, Map<String, ObjectNode>>();
	private final GPResultMaps maps;

	/** Adds the service's endpoints to the server. */
	GPService(RestServer server) {
		this.server = server;
		String service = RestServer.REST + "/services/Tools/GPServer";
		server.route(service, (request, path) -> serviceInfo());
		server.route(service + "/(\\w+)", (request, path) -> task(path.group(1), null));
		server.route(service + "/(\\w+)/execute", this::execute);
		server.route(service + "/(\\w+)/submitJob", this::submitJob);
		server.route(service + "/(\\w+)/jobs/(\\w+)", (request, path) -> job(path).advance());
		server.route(service + "/(\\w+)/jobs/(\\w+)/cancel", (request, path) -> job(path).cancel());
		server.route(service + "/(\\w+)/jobs/(\\w+)/results/(\\w+)", this::result);
		server.route(RestServer.REST + "/directories/arcgisoutput/(\\w+)/buffers.json",
				(request, path) -> output(path.group(1), "Output_Polygons"));
		maps = GPResultMaps.register(server, this::output);
		server.route(RestServer.REST + "/directories/arcgisoutput/(\\w+)/buffers.png", (request, path) -> maps.raster(path.group(1)));
	}

	private Object serviceInfo() throws Exception {
		JsonNode data = server.data(DATA);
		ObjectNode info = (ObjectNode) data.get("service");
		ArrayNode tasks = info.putArray("tasks");
		String executionType = null;
		for (JsonNode task : data.get("tasks")) {
			tasks.add(task.get("name"));
			String type = task.get("executionType").getTextValue();
			executionType = executionType == null || executionType.equals(type) ? type : "";
		}
		if (!executionType.isEmpty()) {
			info.put("executionType", executionType);
		}
		return info;
	}

	/** The task's info; with an execution type, refuses a task of another type. */
	private ObjectNode task(String name, String executionType) throws Exception {
		JsonNode data = server.data(DATA);
		ObjectNode task = (ObjectNode) data.get("tasks").get(name);
		if (task == null) {
			throw new RestServer.RestError(404, "Task " + name + " not found");
		}
		if (executionType != null && !task.get("executionType").getTextValue().equals(executionType)) {
			throw new RestServer.RestError(400, "Unable to complete operation.", "The task is not " + executionType + ".");
		}
		task.put("parameters", data.get("parameters"));
		return task;
	}

	private Object execute(RestServer.Request request, Matcher path) throws Exception {
		Map<String, JsonNode> in = inputs(task(path.group(1), "esriExecutionTypeSynchronous"), request.params);
		List<Object> messages = new ArrayList<Object>();
		String id = "e" + ids.incrementAndGet();
		Map<String, ObjectNode> results = run(in, request.params, messages, id);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("results", results.values());
		reply.put("messages", messages);
		return reply;
	}

	private Object submitJob(RestServer.Request request, Matcher path) throws Exception {
		Job job = new Job("j" + ids.incrementAndGet(), inputs(task(path.group(1), "esriExecutionTypeAsynchronous"), request.params),
				request.params);
		jobs.put(job.id, job);
		job.message("esriJobMessageTypeInformative", "Submitted.");
		return job.reply();
	}

	private Job job(Matcher path) {
		Job job = jobs.get(path.group(2));
		if (job == null) {
			throw new RestServer.RestError(400, "Invalid job id " + path.group(2));
		}
		return job;
	}

	/**
	 * A result of a succeeded job, projected to "outSR" when that is not 0; the map image asked
	 * for with a bbox is the export of the job's polygons.
	 */
	private Object result(RestServer.Request request, Matcher path) throws Exception {
		job(path);
		ObjectNode result = output(path.group(2), path.group(3));
		if (request.params.containsKey("bbox") && result.get("dataType").asText().equals("GPMapImage")) {
			return maps.export(request, path.group(2));
		}
		String outSR = request.params.get("outSR");
		if (outSR != null && !outSR.equals("0") && result.get("value").has("features")) {
			result = (ObjectNode) RestServer.MAPPER.readTree(result.toString());
			ObjectNode value = (ObjectNode) result.get("value");
			project(value, spatialReference(value.path("spatialReference")), SpatialReference.create(Integer.parseInt(outSR)));
		}
		return result;
	}

	private ObjectNode output(String id, String name) {
		Map<String, ObjectNode> results = outputs.get(id);
		if (results == null || !results.containsKey(name)) {
			throw new RestServer.RestError(400, "No result " + name + " for " + id);
		}
		return results.get(name);
	}

	/**
	 * The task's inputs: each value sent, read as its data type, else the parameter's default.
	 * Refuses names the task does not take, missing required values and values that cannot be read.
	 */
	private Map<String, JsonNode> inputs(JsonNode task, Map<String, String> params) throws Exception {
		Map<String, JsonNode> parameters = new HashMap<String, JsonNode>();
		for (JsonNode parameter : task.get("parameters")) {
			if (parameter.get("direction").getTextValue().endsWith("Input")) {
				parameters.put(parameter.get("name").getTextValue(), parameter);
			}
		}
		for (String name : params.keySet()) {
			if (!parameters.containsKey(name) && !GENERAL.contains(name)) {
				throw new RestServer.RestError(400, "Unable to complete operation.", "Invalid parameter name: " + name);
			}
		}
		Map<String, JsonNode> in = new HashMap<String, JsonNode>();
		for (JsonNode parameter : parameters.values()) {
			String name = parameter.get("name").getTextValue();
			String value = params.get(name);
			JsonNode read;
			try {
				read = value == null ? parameter.path("defaultValue").get("value") : read(parameter.get("dataType").getTextValue(), value);
			} catch (Exception e) {
				throw new RestServer.RestError(400, "Unable to complete operation.", "Invalid value for " + name + ": " + value);
			}
			if (read != null) {
				in.put(name, read);
			} else if (parameter.get("parameterType").getTextValue().endsWith("Required")) {
				throw new RestServer.RestError(400, "Unable to complete operation.", "Missing required parameter " + name);
			}
		}
		return in;
	}

	/** A value as sent: the text of a string, a number, a boolean, else JSON. */
	private static JsonNode read(String type, String value) throws Exception {
		if (type.equals("GPString")) {
			return RestServer.MAPPER.valueToTree(value);
		} else if (type.equals("GPLong") || type.equals("GPDate")) {
			return RestServer.MAPPER.valueToTree(Long.parseLong(value));
		} else if (type.equals("GPDouble")) {
			return RestServer.MAPPER.valueToTree(Double.parseDouble(value));
		} else if (type.equals("GPBoolean")) {
			return RestServer.MAPPER.valueToTree(Boolean.parseBoolean(value));
		}
		return RestServer.MAPPER.readTree(value);
	}

	/**
	 * Buffers the input features and works out the outputs; the results by name, each a
	 * {paramName, dataType, value}. A failure is a RestError whose details are the error messages.
	 */
	Map<String, ObjectNode> run(Map<String, JsonNode> in, Map<String, String> params, List<Object> messages, String id) {
		GeometryEngine.ensureInitialized();
		JsonNode features = in.get("Input_Features");
		SpatialReference inSR = spatialReference(features.path("spatialReference"));
		SpatialReference processSR = params.containsKey("env:processSR") ? SpatialReference.create(Integer.parseInt(params.get("env:processSR"))) : inSR;
		SpatialReference outSR = params.containsKey("env:outSR") ? SpatialReference.create(Integer.parseInt(params.get("env:outSR"))) : inSR;
		double distance = in.get("Distance").path("distance").asDouble() * in.get("Distance_Factor").asDouble();
		String units = in.get("Distance").path("units").asText();
		// Only the six unit names in UNITS are taken, so a distance in another ArcGIS linear unit
		// such as esriInches or esriCentimeters fails with this error here, where ArcGIS Server
		// would buffer by it.
		if (!UNITS.containsKey(units) || !(distance > 0)) {
			throw new RestServer.RestError(500, "Error executing tool.", "Invalid distance: " + distance + " " + units);
		}
		List<JsonNode> inputs = new ArrayList<JsonNode>();
		for (JsonNode feature : features.path("features")) {
			if (in.get("Max_Features").asLong() <= 0 || inputs.size() < in.get("Max_Features").asLong()) {
				inputs.add(feature);
			}
		}
		messages.add(message("esriJobMessageTypeInformative", "Buffering " + inputs.size() + " features by " + distance + " " + units));
		List<Geometry> erase = new ArrayList<Geometry>();
		for (JsonNode feature : in.getOrDefault("Erase_Features", MissingNode.getInstance()).path("features")) {
			erase.add(GeometryEngine.jsonToGeometry(feature.get("geometry").traverse()).getGeometry());
		}
		List<String> fields = new ArrayList<String>();
		for (JsonNode field : in.getOrDefault("Fields", MissingNode.getInstance())) {
			for (JsonNode feature : inputs) {
				if (feature.path("attributes").has(field.asText()) && !fields.contains(field.asText())) {
					fields.add(field.asText());
				}
			}
		}
		long date = in.get("Date") == null ? System.currentTimeMillis() : in.get("Date").asLong();

		ObjectNode polygons = featureSet("esriGeometryPolygon", processSR);
		ObjectNode table = featureSet(features.path("geometryType").asText(), inSR);
		Geometry[] buffers = new Geometry[inputs.size()];
		double area = 0;
		try {
			Geometry eraseAll = erase.isEmpty() ? null : GeometryEngine.union(erase.toArray(new Geometry[0]), processSR);
			for (int i = 0; i < buffers.length; i++) {
				JsonNode feature = inputs.get(i);
				Geometry geometry = GeometryEngine.jsonToGeometry(feature.get("geometry").traverse()).getGeometry();
				buffers[i] = GeometryEngine.buffer(GeometryEngine.project(geometry, inSR, processSR), processSR, distance,
						new LinearUnit(UNITS.get(units)));
				if (eraseAll != null) {
					buffers[i] = GeometryEngine.difference(buffers[i], eraseAll, processSR);
				}
				Map<String, Object> attributes = new LinkedHashMap<String, Object>(Map.of("FID", i + 1, "LABEL", in.get("Label").asText(), "DATE", date));
				for (String field : fields) {
					attributes.put(field, feature.path("attributes").get(field));
				}
				add(polygons, buffers[i], attributes);
				attributes.put("AREA", area(buffers[i]));
				add(table, geometry, attributes);
				area += area(buffers[i]);
			}
			Geometry union = buffers.length == 0 ? null : GeometryEngine.union(buffers, processSR);
			if (union != null && in.get("Dissolve").asBoolean()) {
				polygons.putArray("features");
				add(polygons, union, Map.of("FID", 1, "LABEL", in.get("Label").asText(), "DATE", date));
			}
			project(polygons, processSR, outSR);
			project(table, inSR, outSR);
			boolean overlap = union != null && area > area(union) * (1 + 1e-9);

			for (JsonNode row : table.get("features")) {
				if (!"true".equals(params.get("returnZ"))) {
					((ObjectNode) row.get("geometry")).remove("z");
				}
			}
			String summary = polygons.get("features").size() + " buffers of " + distance + " " + units + " around "
					+ inputs.size() + " features" + (in.get("Source_File") == null ? "" : " from " + in.get("Source_File").path("url").asText())
					+ (in.get("Source_Raster") == null ? "" : " on " + in.get("Source_Raster").path("url").asText() + " ("
							+ in.get("Source_Raster").path("format").asText() + ")");
			ArrayNode copied = RestServer.MAPPER.createArrayNode();
			for (String field : fields) {
				ObjectNode element = copied.addObject();
				element.put("dataType", "GPString");
				element.put("value", field);
			}
			Map<String, ObjectNode> results = new LinkedHashMap<String, ObjectNode>();
			result(results, "Output_Polygons", "GPFeatureRecordSetLayer", polygons);
			table.put("exceededTransferLimit", false);
			result(results, "Output_Table", "GPRecordSet", table);
			result(results, "Output_Count", "GPLong", polygons.get("features").size());
			result(results, "Output_Area", "GPDouble", in.get("Dissolve").asBoolean() && union != null ? area(union) : area);
			result(results, "Output_Overlap", "GPBoolean", overlap);
			result(results, "Output_Distance", "GPLinearUnit", Map.of("distance", distance, "units", units));
			result(results, "Output_Fields", "GPMultiValue:GPString", copied);
			result(results, "Output_Date", "GPDate", date);
			result(results, "Output_Summary", "GPString", summary);
			result(results, "Output_File", "GPDataFile", Map.of("url", server.getRestUrl() + "/directories/arcgisoutput/" + id + "/buffers.json"));
			result(results, "Output_Raster", "GPRasterData", Map.of("url", server.getRestUrl() + "/directories/arcgisoutput/" + id + "/buffers.png", "format", "png"));
			outputs.put(id, results);
			messages.add(message("esriJobMessageTypeInformative", summary));
			return results;
		} catch (RuntimeException e) {
			throw new RestServer.RestError(500, "Error executing tool.", "Buffer failed: " + e.getMessage());
		}
	}

	private static void result(Map<String, ObjectNode> results, String name, String dataType, Object value) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("paramName", name);
		result.put("dataType", dataType);
		result.put("value", value);
		results.put(name, RestServer.MAPPER.<ObjectNode> valueToTree(result));
	}

	private static SpatialReference spatialReference(JsonNode json) {
		return json.has("wkid") ? SpatialReference.create(json.get("wkid").asInt()) : null;
	}

	private static ObjectNode featureSet(String geometryType, SpatialReference sr) {
		ObjectNode featureSet = RestServer.MAPPER.createObjectNode();
		featureSet.put("geometryType", geometryType);
		if (sr != null) {
			featureSet.putObject("spatialReference").put("wkid", sr.getID());
		}
		featureSet.putArray("features");
		return featureSet;
	}

	private static void add(ObjectNode featureSet, Geometry geometry, Map<String, Object> attributes) {
		ObjectNode feature = ((ArrayNode) featureSet.get("features")).addObject();
		feature.put("geometry", json(geometry));
		feature.put("attributes", RestServer.MAPPER.valueToTree(attributes));
	}

	private static ObjectNode json(Geometry geometry) {
		try {
			return (ObjectNode) RestServer.MAPPER.readTree(GeometryEngine.geometryToJson(null, geometry));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Projects the features' geometries, keeping the z of points. */
	private static void project(ObjectNode featureSet, SpatialReference from, SpatialReference to) {
		if (from == null || to == null || from.getID() == to.getID()) {
			return;
		}
		for (JsonNode feature : featureSet.get("features")) {
			JsonNode z = feature.get("geometry").get("z");
			Geometry geometry = GeometryEngine.jsonToGeometry(feature.get("geometry").traverse()).getGeometry();
			ObjectNode projected = json(GeometryEngine.project(geometry, from, to));
			if (z != null) {
				projected.put("z", z);
			}
			((ObjectNode) feature).put("geometry", projected);
		}
		featureSet.putObject("spatialReference").put("wkid", to.getID());
	}

	/** The area of the rings (clockwise ones positive) of a polygon. */
	private static double area(Geometry polygon) {
		double area = 0;
		for (JsonNode ring : json(polygon).path("rings")) {
			for (int i = 0; i + 1 < ring.size(); i++) {
				area += ring.get(i + 1).get(0).asDouble() * ring.get(i).get(1).asDouble()
						- ring.get(i).get(0).asDouble() * ring.get(i + 1).get(1).asDouble();
			}
		}
		return area / 2;
	}

	private static Map<String, String> message(String type, String description) {
		return Map.of("type", type, "description", description);
	}

	/** A submitted job and what it has reported. */
	private class Job {
		final String id;
		final Map<String, JsonNode> in;
		final Map<String, String> params;
		final List<Object> messages = new ArrayList<Object>();
		String status = SUBMITTED;

		Job(String id, Map<String, JsonNode> in, Map<String, String> params) {
			this.id = id;
			this.in = in;
			this.params = params;
		}

		void message(String type, String description) {
			messages.add(GPService.message(type, description));
		}

		/** Moves the job one step on: submitted to executing, executing to its end. */
		synchronized Object advance() throws Exception {
			if (status.equals(SUBMITTED)) {
				status = EXECUTING;
				message("esriJobMessageTypeInformative", "Executing...");
			} else if (status.equals(EXECUTING)) {
				// The buffering runs inside the status request that finds the job executing, so
				// that request lasts as long as the whole run; ArcGIS Server runs a job apart from
				// the requests that ask for its status.
				try {
					run(in, params, messages, id);
					result(outputs.get(id), "Output_Map", "GPMapImage", maps.mapImage(server.getRestUrl(), id));
					status = SUCCEEDED;
					message("esriJobMessageTypeInformative", "Succeeded.");
				} catch (RestServer.RestError e) {
					status = FAILED;
					for (String detail : e.details) {
						message("esriJobMessageTypeError", detail);
					}
					message("esriJobMessageTypeError", "Failed.");
				}
			}
			return reply();
		}

		synchronized Object cancel() {
			if (status.equals(SUBMITTED) || status.equals(EXECUTING)) {
				status = CANCELLED;
				message("esriJobMessageTypeWarning", "Cancelled.");
			}
			return Map.of("jobId", id, "jobStatus", status);
		}

		synchronized Object reply() {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("jobId", id);
			reply.put("jobStatus", status);
			if (status.equals(SUCCEEDED)) {
				Map<String, Object> results = new LinkedHashMap<String, Object>();
				for (String name : outputs.get(id).keySet()) {
					results.put(name, Map.of("paramUrl", "results/" + name));
				}
				reply.put("results", results);
			}
			reply.put("messages", new ArrayList<Object>(messages));
			return reply;
		}
	}
}
