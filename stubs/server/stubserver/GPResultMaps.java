/*
 * Part of the stand-in REST server (see RestServer): the result map service of the geoprocessing
 * service's jobs (GPService), {rest}/services/Tools/MapServer/jobs/{jobId}, which shows a job's
 * output polygons.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Paths: {@code /arcgis/rest/services/Tools/MapServer/jobs/<id>} (service info: one layer, 0,
 * "Output_Polygons", with the extent of the job's polygons) and {@code .../export} (drawn as
 * MapServiceImages draws, the polygons filled purple). A job without results is an error. The
 * job's GPMapImage result (mapImage) points at such an export of all its polygons; a run's
 * GPRasterData result names the same drawing as a PNG file (raster).
 */
public class GPResultMaps {

	static final String RENDERER = "{\"type\":\"simple\",\"symbol\":{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[128,0,128,255],"
			+ "\"outline\":{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":1}}}";

	/** A job's output by job id and output name; an error if there is none. */
	private final BiFunction<String, String, ObjectNode> outputs;

	GPResultMaps(BiFunction<String, String, ObjectNode> outputs) {
		this.outputs = outputs;
	}

	/** Adds the endpoints to the server; returns them for the job's map image result. */
	static GPResultMaps register(RestServer server, BiFunction<String, String, ObjectNode> outputs) {
		GPResultMaps maps = new GPResultMaps(outputs);
		String service = RestServer.REST + "/services/Tools/MapServer/jobs/(\\w+)";
		server.route(service, maps::serviceInfo);
		server.route(service + "/export", (request, path) -> maps.export(request, path.group(1)));
		return maps;
	}

	/** The value of a job's GPMapImage result: its polygons exported whole, 400 pixels square. */
	Map<String, Object> mapImage(String restUrl, String jobId) throws Exception {
		MapServiceEndpoints.Service service = service(jobId);
		double[] full = MapServiceImages.fullExtent(service);
		String href = restUrl + "/services/Tools/MapServer/jobs/" + jobId + "/export?f=image&size=400,400&bbox=" + full[0] + ","
				+ full[1] + "," + full[2] + "," + full[3];
		return Map.of("mapImage", Map.of("href", href, "width", 400, "height", 400, "extent", MapServiceImages.extent(full, service.wkid)));
	}

	/** The job's output polygons as a service of one layer. */
	MapServiceEndpoints.Service service(String jobId) throws Exception {
		JsonNode value = outputs.apply(jobId, "Output_Polygons").get("value");
		ObjectNode json = RestServer.MAPPER.createObjectNode();
		json.put("spatialReference", value.get("spatialReference"));
		ObjectNode layer = json.putArray("layers").addObject();
		layer.put("id", 0);
		layer.put("name", "Output_Polygons");
		layer.put("geometryType", "esriGeometryPolygon");
		layer.put("features", value.get("features"));
		return new MapServiceEndpoints.Service(json);
	}

	Object serviceInfo(RestServer.Request request, Matcher path) throws Exception {
		MapServiceEndpoints.Service service = service(path.group(1));
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("currentVersion", 10.11);
		info.put("mapName", "Job " + path.group(1));
		info.put("layers", List.of(Map.of("id", 0, "name", "Output_Polygons", "parentLayerId", -1, "defaultVisibility", true)));
		info.put("spatialReference", Map.of("wkid", service.wkid));
		double[] full = MapServiceImages.fullExtent(service);
		info.put("initialExtent", MapServiceImages.extent(full, service.wkid));
		info.put("fullExtent", MapServiceImages.extent(full, service.wkid));
		info.put("supportedImageFormatTypes", "PNG32,PNG");
		info.put("capabilities", "Map");
		return info;
	}

	/** The file of a run's GPRasterData result: its polygons drawn whole, 400 pixels square. */
	Object raster(String id) throws Exception {
		MapServiceEndpoints.Service service = service(id);
		List<MapServiceImages.Drawn> layers = List.of(new MapServiceImages.Drawn(service.layers.get(0), RestServer.MAPPER.readTree(RENDERER), null));
		return MapServiceImages.png(MapServiceImages.draw(layers, MapServiceImages.fullExtent(service), 400, 400, true, service.wkid, service.wkid), null);
	}

	/** The job's polygons drawn at the request's bbox and size. */
	Object export(RestServer.Request request, String jobId) throws Exception {
		MapServiceEndpoints.Service service = service(jobId);
		Map<String, String> p = request.params;
		String[] b = p.getOrDefault("bbox", "").split(",");
		if (b.length != 4) {
			throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Invalid bbox");
		}
		double[] bbox = { Double.parseDouble(b[0].trim()), Double.parseDouble(b[1].trim()), Double.parseDouble(b[2].trim()), Double.parseDouble(b[3].trim()) };
		int bboxWkid = GeometryJson.wkid(p.get("bboxSR"), service.wkid);
		int imageWkid = GeometryJson.wkid(p.get("imageSR"), bboxWkid);
		String[] s = p.getOrDefault("size", "400,400").split(",");
		List<MapServiceImages.Drawn> layers = new ArrayList<MapServiceImages.Drawn>();
		layers.add(new MapServiceImages.Drawn(service.layers.get(0), RestServer.MAPPER.readTree(RENDERER), null));
		return MapServiceImages.png(MapServiceImages.draw(layers, bbox, Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()),
				!"false".equals(p.get("transparent")), service.wkid, imageWkid), null);
	}
}
