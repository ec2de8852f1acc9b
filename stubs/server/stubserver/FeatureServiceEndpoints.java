/*
 * Part of the stand-in REST server (see RestServer): the map services of stubs/data/town.json as
 * feature services whose data the running server keeps in memory, so that edits (applyEdits) and
 * attachments change what later queries return. Each server starts from the file.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Paths under {@code /arcgis/rest/services/<name>/FeatureServer}: the service and layer infos,
 * {@code <layer>/query}, {@code queryRelatedRecords}, {@code generateRenderer} (as
 * MapServiceEndpoints, on the data in memory), {@code <layer>/applyEdits},
 * {@code <layer>/<oid>/attachments}, {@code .../addAttachment} (multipart, part "attachment"),
 * {@code .../deleteAttachments} and {@code .../attachments/<id>} (the stored bytes).
 * <p>
 * applyEdits refuses the whole request (an error reply) when a feature names a field the layer
 * does not have, sets the object id field on an add, or has a value outside a field's range
 * domain; a delete or update of an object id that does not exist fails in its result.
 */
public class FeatureServiceEndpoints extends MapServiceEndpoints {

	/** A stored attachment. */
	static class Attachment {
		final int id;
		final String name, contentType;
		final byte[] data;

		Attachment(int id, String name, String contentType, byte[] data) {
			this.id = id;
			this.name = name;
			this.contentType = contentType;
			this.data = data;
		}
	}

	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	/** Attachments by "service/layer/oid". */
	private final Map<String, List<Attachment>> attachments = new ConcurrentHashMap<String, List<Attachment>>();
	private int nextAttachmentId = 1;

	FeatureServiceEndpoints(RestServer server) throws Exception {
		super(server);
		JsonNode data = server.data("town.json");
		for (Iterator<String> it = data.getFieldNames(); it.hasNext();) {
			String name = it.next();
			if (!name.equals("comment")) {
				services.put(name, new Service(data.get(name)));
			}
		}
	}

	/** Adds the endpoints to the server; called before MapServiceEndpoints and the generic service route. */
	public static void registerFeatureServices(RestServer server) throws IOException {
		FeatureServiceEndpoints endpoints;
		try {
			endpoints = new FeatureServiceEndpoints(server);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		String service = RestServer.REST + "/services/(" + String.join("|", endpoints.services.keySet()) + ")/FeatureServer";
		server.route(service, endpoints::serviceInfo);
		server.route(service + "/(\\d+)", endpoints::layerInfo);
		server.route(service + "/(\\d+)/query", endpoints::locked);
		server.route(service + "/(\\d+)/queryRelatedRecords", endpoints::locked);
		server.route(service + "/(\\d+)/generateRenderer", endpoints::locked);
		server.route(service + "/(\\d+)/applyEdits", endpoints::applyEdits);
		server.route(service + "/(\\d+)/(\\d+)/attachments", endpoints::attachmentInfos);
		server.route(service + "/(\\d+)/(\\d+)/addAttachment", endpoints::addAttachment);
		server.route(service + "/(\\d+)/(\\d+)/deleteAttachments", endpoints::deleteAttachments);
		server.route(service + "/(\\d+)/(\\d+)/attachments/(\\d+)", endpoints::attachment);
	}

	@Override
	Service service(String name) throws Exception {
		Service service = services.get(name);
		return service != null ? service : super.service(name);
	}

	/** The read operations of MapServiceEndpoints, one at a time with the edits. */
	synchronized Object locked(RestServer.Request request, Matcher path) throws Exception {
		String operation = request.path.substring(request.path.lastIndexOf('/') + 1);
		switch (operation) {
		case "query":
			return query(request, path);
		case "queryRelatedRecords":
			return queryRelatedRecords(request, path);
		default:
			return generateRenderer(request, path);
		}
	}

	synchronized Object serviceInfo(RestServer.Request request, Matcher path) throws Exception {
		Service service = service(path.group(1));
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		// The version is a fixed number here, whereas ArcGIS Server reports the version of its own
		// release.
		info.put("currentVersion", 10.11);
		info.put("serviceDescription", "Stand-in feature service " + path.group(1));
		info.put("hasVersionedData", false);
		info.put("supportsDisconnectedEditing", false);
		info.put("capabilities", "Create,Delete,Query,Update,Editing");
		info.put("spatialReference", Map.of("wkid", service.wkid));
		info.put("fullExtent", MapServiceImages.extent(MapServiceImages.fullExtent(service), service.wkid));
		List<Object> layers = new ArrayList<Object>();
		for (Layer layer : service.layers) {
			layers.add(Map.of("id", layer.id(), "name", layer.name()));
		}
		info.put("layers", layers);
		info.put("tables", new ArrayList<Object>());
		return info;
	}

	synchronized Object layerInfo(RestServer.Request request, Matcher path) throws Exception {
		Service service = service(path.group(1));
		Layer layer = service.layer(path.group(2));
		ObjectNode info = (ObjectNode) RestServer.MAPPER.readTree(layer.info.toString());
		info.remove("features");
		for (JsonNode field : info.get("fields")) {
			((ObjectNode) field).put("editable", !field.get("name").asText().equals(layer.objectIdField()));
		}
		// Type, version, visibility, the scale range of 0 to 0, attachment support and
		// capabilities are the same for every layer here, whereas ArcGIS Server takes them from
		// each layer's own configuration, so hasAttachments is true even for a layer that a real
		// service would publish without attachments.
		info.put("type", "Feature Layer");
		info.put("currentVersion", 10.11);
		info.put("defaultVisibility", true);
		info.put("minScale", 0);
		info.put("maxScale", 0);
		info.put("hasAttachments", true);
		info.put("capabilities", "Create,Delete,Query,Update,Editing");
		info.put("extent", RestServer.MAPPER.valueToTree(MapServiceImages.extent(MapServiceImages.fullExtent(service), service.wkid)));
		info.putObject("drawingInfo").put("renderer", MapServiceImages.renderer(layer));
		return info;
	}

	// editing

	synchronized Object applyEdits(RestServer.Request request, Matcher path) throws Exception {
		// Only adds, updates and deletes are read from the request; a rollbackOnFailure parameter,
		// which ArcGIS Server's applyEdits accepts, is ignored here.
		Map<String, String> p = request.params;
		Service service = service(path.group(1));
		Layer layer = service.layer(path.group(2));
		String oidField = layer.objectIdField();
		JsonNode adds = json(p.get("adds")), updates = json(p.get("updates"));
		// check everything first: a refused request changes nothing
		for (JsonNode list : new JsonNode[] { adds, updates }) {
			for (JsonNode feature : list) {
				for (Iterator<Map.Entry<String, JsonNode>> it = feature.path("attributes").getFields(); it.hasNext();) {
					Map.Entry<String, JsonNode> e = it.next();
					JsonNode field = layer.field(e.getKey());
					if (list == adds && field.get("name").asText().equals(oidField) && !e.getValue().isNull()) {
						throw new RestServer.RestError(400, ERROR, "Cannot set the object id field " + oidField + " of a new feature.");
					}
					JsonNode range = field.path("domain").path("range");
					if (range.isArray() && e.getValue().isNumber()
							&& (e.getValue().asDouble() < range.get(0).asDouble() || e.getValue().asDouble() > range.get(1).asDouble())) {
						throw new RestServer.RestError(400, ERROR, "Value " + e.getValue() + " of field " + e.getKey() + " is outside its range domain.");
					}
				}
			}
		}
		List<Object> addResults = new ArrayList<Object>(), updateResults = new ArrayList<Object>(), deleteResults = new ArrayList<Object>();
		int next = 1;
		for (Feature f : layer.features) {
			next = Math.max(next, ((Number) f.attributes.get(oidField)).intValue() + 1);
		}
		for (JsonNode feature : adds) {
			ObjectNode copy = (ObjectNode) RestServer.MAPPER.readTree(feature.toString());
			ObjectNode attributes = copy.has("attributes") ? (ObjectNode) copy.get("attributes") : copy.putObject("attributes");
			int oid = next++;
			attributes.put(oidField, oid);
			layer.features.add(new Feature(copy));
			addResults.add(result(oid, true, null));
		}
		for (JsonNode feature : updates) {
			int oid = feature.path("attributes").path(oidField).asInt(-1);
			int index = indexOf(layer, oid);
			if (index < 0) {
				updateResults.add(result(oid, false, "Object " + oid + " not found."));
				continue;
			}
			Feature old = layer.features.get(index);
			Map<String, Object> attributes = new LinkedHashMap<String, Object>(old.attributes);
			for (Iterator<Map.Entry<String, JsonNode>> it = feature.path("attributes").getFields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				attributes.put(layer.field(e.getKey()).get("name").asText(), RestServer.MAPPER.treeToValue(e.getValue(), Object.class));
			}
			ObjectNode json = RestServer.MAPPER.createObjectNode();
			json.put("attributes", RestServer.MAPPER.valueToTree(attributes));
			json.put("geometry", feature.has("geometry") && !feature.get("geometry").isNull() ? feature.get("geometry")
					: RestServer.MAPPER.valueToTree(GeometryJson.write(old.geometry)));
			layer.features.set(index, new Feature(json));
			updateResults.add(result(oid, true, null));
		}
		String deletes = p.get("deletes");
		if (deletes != null && !deletes.trim().isEmpty()) {
			for (String id : deletes.replace("[", "").replace("]", "").split(",")) {
				int oid = Integer.parseInt(id.trim());
				int index = indexOf(layer, oid);
				if (index >= 0) {
					layer.features.remove(index);
					attachments.remove(path.group(1) + "/" + layer.id() + "/" + oid);
				}
				deleteResults.add(result(oid, index >= 0, index >= 0 ? null : "Object " + oid + " not found."));
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("addResults", addResults);
		reply.put("updateResults", updateResults);
		reply.put("deleteResults", deleteResults);
		return reply;
	}

	static JsonNode json(String text) throws IOException {
		return text == null || text.trim().isEmpty() ? RestServer.MAPPER.createArrayNode() : RestServer.MAPPER.readTree(text);
	}

	static int indexOf(Layer layer, int oid) {
		for (int i = 0; i < layer.features.size(); i++) {
			Object id = layer.features.get(i).attributes.get(layer.objectIdField());
			if (id instanceof Number && ((Number) id).intValue() == oid) {
				return i;
			}
		}
		return -1;
	}

	static Map<String, Object> result(int oid, boolean success, String error) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("objectId", oid);
		result.put("success", success);
		if (error != null) {
			result.put("error", Map.of("code", 1000, "description", error));
		}
		return result;
	}

	// attachments

	/** The attachments of a feature; an error if the feature does not exist. */
	List<Attachment> attachmentsOf(Matcher path) throws Exception {
		Layer layer = service(path.group(1)).layer(path.group(2));
		int oid = Integer.parseInt(path.group(3));
		if (indexOf(layer, oid) < 0) {
			throw new RestServer.RestError(404, ERROR, "Object " + oid + " not found.");
		}
		return attachments.computeIfAbsent(path.group(1) + "/" + path.group(2) + "/" + oid, k -> new ArrayList<Attachment>());
	}

	synchronized Object attachmentInfos(RestServer.Request request, Matcher path) throws Exception {
		List<Object> infos = new ArrayList<Object>();
		for (Attachment a : attachmentsOf(path)) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("id", a.id);
			info.put("contentType", a.contentType);
			info.put("size", a.data.length);
			info.put("name", a.name);
			infos.add(info);
		}
		return Map.of("attachmentInfos", infos);
	}

	synchronized Object attachment(RestServer.Request request, Matcher path) throws Exception {
		for (Attachment a : attachmentsOf(path)) {
			if (String.valueOf(a.id).equals(path.group(4))) {
				return new MapServiceImages.Bytes(a.data, a.contentType, null);
			}
		}
		throw new RestServer.RestError(404, ERROR, "Attachment " + path.group(4) + " not found.");
	}

	synchronized Object addAttachment(RestServer.Request request, Matcher path) throws Exception {
		List<Attachment> list = attachmentsOf(path);
		String type = request.header("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
			throw new RestServer.RestError(400, ERROR, "Expected a multipart upload.");
		}
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
		byte[] body = readAll(request.exchange.getRequestBody());
		Attachment added = null;
		for (byte[] part : parts(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
			int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			if (split < 0) {
				continue;
			}
			String headers = new String(part, 0, split, StandardCharsets.ISO_8859_1);
			if (!headers.contains("name=\"attachment\"")) {
				continue;
			}
			String name = headers.contains("filename=\"") ? headers.substring(headers.indexOf("filename=\"") + 10, headers.indexOf('"', headers.indexOf("filename=\"") + 10)) : "attachment";
			String contentType = "application/octet-stream";
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-type:")) {
					contentType = line.substring(13).trim();
				}
			}
			int end = part.length;
			if (end >= 2 && part[end - 2] == '\r' && part[end - 1] == '\n') {
				end -= 2;
			}
			byte[] data = java.util.Arrays.copyOfRange(part, split + 4, end);
			added = new Attachment(nextAttachmentId++, name, contentType, data);
		}
		if (added == null) {
			throw new RestServer.RestError(400, ERROR, "No attachment part in the upload.");
		}
		list.add(added);
		return Map.of("addAttachmentResult", result(added.id, true, null));
	}

	synchronized Object deleteAttachments(RestServer.Request request, Matcher path) throws Exception {
		List<Attachment> list = attachmentsOf(path);
		List<Object> results = new ArrayList<Object>();
		for (String id : request.params.getOrDefault("attachmentIds", "").split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			int aid = Integer.parseInt(id.trim());
			boolean removed = list.removeIf(a -> a.id == aid);
			results.add(result(aid, removed, removed ? null : "Attachment " + aid + " not found."));
		}
		return Map.of("deleteAttachmentResults", results);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The parts of a multipart body between its delimiters, each starting after the delimiter's line end. */
	static List<byte[]> parts(byte[] body, byte[] delimiter) {
		List<byte[]> parts = new ArrayList<byte[]>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			parts.add(java.util.Arrays.copyOfRange(body, start, next));
			at = next;
		}
		return parts;
	}
}
