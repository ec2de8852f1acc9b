/*
 * Part of the stand-in REST server (see RestServer): the operations of the map services in
 * stubs/data/town.json, computed from their features: query, queryRelatedRecords and
 * generateRenderer on a layer, identify and find on the service.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.locationtech.jts.geom.Geometry;

/**
 * Paths: {@code /arcgis/rest/services/<name>/MapServer/<layer>/query}, {@code .../queryRelatedRecords},
 * {@code .../generateRenderer}, {@code /arcgis/rest/services/<name>/MapServer/identify} and
 * {@code .../find} (FeatureServer alike).
 */
public class MapServiceEndpoints {

	static final String ERROR = "Unable to complete operation.";

	/** A feature of a layer. */
	static class Feature {
		final Map<String, Object> attributes;
		final Geometry geometry;

		@SuppressWarnings("unchecked")
		Feature(JsonNode json) throws Exception {
			attributes = RestServer.MAPPER.treeToValue(json.get("attributes"), LinkedHashMap.class);
			geometry = GeometryJson.read(json.get("geometry"));
		}
	}

	/** A layer of a service and its features. */
	static class Layer {
		final JsonNode info;
		final List<Feature> features = new ArrayList<Feature>();

		Layer(JsonNode info) throws Exception {
			this.info = info;
			for (JsonNode feature : info.get("features")) {
				features.add(new Feature(feature));
			}
		}

		int id() {
			return info.get("id").asInt();
		}

		String name() {
			return info.get("name").asText();
		}

		String objectIdField() {
			return info.get("objectIdField").asText();
		}

		String displayField() {
			return info.get("displayField").asText();
		}

		/** @return the field of the name, ignoring case; an error if there is none. */
		JsonNode field(String name) {
			for (JsonNode field : info.get("fields")) {
				if (field.get("name").asText().equalsIgnoreCase(name.trim())) {
					return field;
				}
			}
			throw new RestServer.RestError(400, ERROR, "Invalid field: " + name);
		}
	}

	/** A service: its spatial reference and layers. */
	static class Service {
		final int wkid;
		final List<Layer> layers = new ArrayList<Layer>();

		Service(JsonNode json) throws Exception {
			wkid = json.get("spatialReference").get("wkid").asInt();
			for (JsonNode layer : json.get("layers")) {
				layers.add(new Layer(layer));
			}
		}

		Layer layer(String id) {
			for (Layer layer : layers) {
				if (String.valueOf(layer.id()).equals(id.trim())) {
					return layer;
				}
			}
			throw new RestServer.RestError(400, ERROR, "Invalid layer id: " + id);
		}
	}

	private final RestServer server;

	MapServiceEndpoints(RestServer server) {
		this.server = server;
	}

	/** Adds the endpoints to the server. */
	public static void register(RestServer server) {
		MapServiceEndpoints endpoints = new MapServiceEndpoints(server);
		String service = RestServer.REST + "/services/([^/]+)/(?:MapServer|FeatureServer)";
		server.route(service + "/(\\d+)/query", endpoints::query);
		server.route(service + "/(\\d+)/queryRelatedRecords", endpoints::queryRelatedRecords);
		server.route(service + "/(\\d+)/generateRenderer", endpoints::generateRenderer);
		server.route(service + "/identify", endpoints::identify);
		server.route(service + "/find", endpoints::find);
	}

	Service service(String name) throws Exception {
		JsonNode json = server.data("town.json").get(name);
		if (json == null) {
			throw new RestServer.RestError(404, "Service " + name + " not found");
		}
		return new Service(json);
	}

	static boolean flag(Map<String, String> params, String name, boolean defaultValue) {
		String value = params.get(name);
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	// query

	Object query(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		Service service = service(path.group(1));
		Layer layer = service.layer(path.group(2));
		List<Feature> features = new ArrayList<Feature>();
		WhereClause where = new WhereClause(p.get("where"));
		List<String> ids = p.get("objectIds") == null || p.get("objectIds").isEmpty() ? null
				: Arrays.asList(p.get("objectIds").replace(" ", "").split(","));
		String text = p.get("text");
		WhereClause textClause = text == null || text.isEmpty() ? null
				: new WhereClause(layer.displayField() + " LIKE '%" + text.replace("'", "''") + "%'");
		Geometry filter = null;
		if (p.get("geometry") != null && !p.get("geometry").isEmpty()) {
			JsonNode json = RestServer.MAPPER.readTree(p.get("geometry"));
			int inWkid = json.has("spatialReference") ? json.get("spatialReference").path("wkid").asInt()
					: GeometryJson.wkid(p.get("inSR"), service.wkid);
			filter = GeometryJson.project(GeometryJson.read(json), inWkid, service.wkid);
		}
		for (Feature feature : layer.features) {
			if (where.matches(feature.attributes) && (textClause == null || textClause.matches(feature.attributes))
					&& (ids == null || ids.contains(String.valueOf(feature.attributes.get(layer.objectIdField()))))
					&& (filter == null || relates(feature.geometry, filter, p.get("spatialRel")))) {
				features.add(feature);
			}
		}
		// A returnCountOnly=true request gets the full feature set in this stub, where the real
		// query operation answers with only the count. Of the reduced replies, only returnIdsOnly
		// is handled here.
		if (flag(p, "returnIdsOnly", false)) {
			List<Object> objectIds = new ArrayList<Object>();
			for (Feature feature : features) {
				objectIds.add(feature.attributes.get(layer.objectIdField()));
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("objectIdFieldName", layer.objectIdField());
			reply.put("objectIds", objectIds);
			return reply;
		}
		if (p.get("outStatistics") != null && !p.get("outStatistics").isEmpty()) {
			return statistics(layer, features, p);
		}
		orderBy(layer, features, p.get("orderByFields"));
		// In this stub, resultOffset, resultRecordCount and the layer's maxRecordCount are
		// ignored. Every matching feature is returned and exceededTransferLimit is never set. The
		// real query operation pages and caps its result.
		return featureSet(service, layer, features, p, p.get("outSR"));
	}

	/**
	 * @return whether the feature has the spatial relationship with the filter geometry (the
	 *         feature contains, is within, ... the geometry).
	 */
	static boolean relates(Geometry feature, Geometry filter, String relationship) {
		switch (relationship == null || relationship.isEmpty() ? "esriSpatialRelIntersects" : relationship) {
		case "esriSpatialRelIntersects":
			return feature.intersects(filter);
		case "esriSpatialRelEnvelopeIntersects":
			return feature.getEnvelopeInternal().intersects(filter.getEnvelopeInternal());
		case "esriSpatialRelContains":
			return feature.contains(filter);
		case "esriSpatialRelWithin":
			return feature.within(filter);
		case "esriSpatialRelCrosses":
			return feature.crosses(filter);
		case "esriSpatialRelOverlaps":
			return feature.overlaps(filter);
		case "esriSpatialRelTouches":
			return feature.touches(filter);
		// The real service accepts esriSpatialRelIndexIntersects and esriSpatialRelRelation, but
		// in this stub they fall through to this 400 error.
		default:
			throw new RestServer.RestError(400, ERROR, "Invalid spatial relationship: " + relationship);
		}
	}

	/** Sorts the features by "FIELD [asc|desc], ...". */
	static void orderBy(Layer layer, List<Feature> features, String orderByFields) {
		if (orderByFields == null || orderByFields.trim().isEmpty()) {
			return;
		}
		Comparator<Feature> order = null;
		for (String entry : orderByFields.split(",")) {
			String[] parts = entry.trim().split("\\s+");
			final String name = layer.field(parts[0]).get("name").asText();
			Comparator<Feature> byField = (a, b) -> compare(a.attributes.get(name), b.attributes.get(name));
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				byField = byField.reversed();
			}
			order = order == null ? byField : order.thenComparing(byField);
		}
		Collections.sort(features, order);
	}

	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a.toString().compareTo(b.toString());
	}

	/** @return the layer fields named by an outFields parameter ("*" for all; the object id field if absent). */
	static List<JsonNode> outFields(Layer layer, String outFields) {
		List<JsonNode> fields = new ArrayList<JsonNode>();
		if (outFields == null || outFields.trim().isEmpty()) {
			fields.add(layer.field(layer.objectIdField()));
		} else if (outFields.trim().equals("*")) {
			layer.info.get("fields").forEach(fields::add);
		} else {
			for (String name : outFields.split(",")) {
				fields.add(layer.field(name));
			}
		}
		return fields;
	}

	static Map<String, Object> attributes(Feature feature, List<JsonNode> fields) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		for (JsonNode field : fields) {
			String name = field.get("name").asText();
			attributes.put(name, feature.attributes.get(name));
		}
		return attributes;
	}

	/** @return a feature set reply of the features, with the asked fields and geometry. */
	Map<String, Object> featureSet(Service service, Layer layer, List<Feature> features, Map<String, String> p, String outSR)
			throws Exception {
		int outWkid = GeometryJson.wkid(outSR, service.wkid);
		List<JsonNode> fields = outFields(layer, p.get("outFields"));
		Map<String, Object> aliases = new LinkedHashMap<String, Object>();
		for (JsonNode field : fields) {
			aliases.put(field.get("name").asText(), field.get("alias").asText());
		}
		List<Object> out = new ArrayList<Object>();
		for (Feature feature : features) {
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("attributes", attributes(feature, fields));
			if (flag(p, "returnGeometry", true)) {
				json.put("geometry", GeometryJson.write(GeometryJson.project(feature.geometry, service.wkid, outWkid)));
			}
			out.add(json);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("objectIdFieldName", layer.objectIdField());
		reply.put("displayFieldName", layer.displayField());
		reply.put("geometryType", layer.info.get("geometryType"));
		reply.put("spatialReference", Map.of("wkid", outWkid));
		reply.put("fieldAliases", aliases);
		reply.put("fields", fields);
		reply.put("features", out);
		return reply;
	}

	/** @return the outStatistics of the features, in groups of the groupByFieldsForStatistics values. */
	static Map<String, Object> statistics(Layer layer, List<Feature> features, Map<String, String> p) throws Exception {
		List<JsonNode> groupFields = new ArrayList<JsonNode>();
		String groupBy = p.get("groupByFieldsForStatistics");
		if (groupBy != null && !groupBy.trim().isEmpty()) {
			groupFields = outFields(layer, groupBy);
		}
		Map<List<Object>, List<Feature>> groups = new TreeMap<List<Object>, List<Feature>>((a, b) -> {
			for (int i = 0; i < a.size(); i++) {
				int c = compare(a.get(i), b.get(i));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		});
		for (Feature feature : features) {
			List<Object> key = new ArrayList<Object>(attributes(feature, groupFields).values());
			groups.computeIfAbsent(key, k -> new ArrayList<Feature>()).add(feature);
		}
		List<Object> fields = new ArrayList<Object>(groupFields);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (List<Feature> group : groups.values()) {
			rows.add(attributes(group.get(0), groupFields));
		}
		for (JsonNode statistic : RestServer.MAPPER.readTree(p.get("outStatistics"))) {
			String type = statistic.path("statisticType").asText();
			String field = layer.field(statistic.path("onStatisticField").asText()).get("name").asText();
			String outName = statistic.has("outStatisticFieldName") ? statistic.get("outStatisticFieldName").asText()
					: type.toUpperCase() + "_" + field;
			fields.add(Map.of("name", outName, "alias", outName,
					"type", "count".equals(type) ? "esriFieldTypeInteger" : "esriFieldTypeDouble"));
			int row = 0;
			for (List<Feature> group : groups.values()) {
				rows.get(row++).put(outName, statistic(type, field, group));
			}
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			out.add(Map.of("attributes", row));
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("displayFieldName", "");
		reply.put("fields", fields);
		reply.put("features", out);
		return reply;
	}

	static Object statistic(String type, String field, List<Feature> features) {
		List<Double> values = new ArrayList<Double>();
		for (Feature feature : features) {
			Object value = feature.attributes.get(field);
			if (value != null) {
				values.add(value instanceof Number ? ((Number) value).doubleValue() : Double.NaN);
			}
		}
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		double mean = values.isEmpty() ? Double.NaN : sum / values.size();
		double squares = 0;
		for (double value : values) {
			squares += (value - mean) * (value - mean);
		}
		switch (type) {
		case "count":
			return values.size();
		case "sum":
			return sum;
		case "min":
			return values.isEmpty() ? null : Collections.min(values);
		case "max":
			return values.isEmpty() ? null : Collections.max(values);
		case "avg":
			return values.isEmpty() ? null : mean;
		case "var":
			return values.size() < 2 ? null : squares / (values.size() - 1);
		case "stddev":
			return values.size() < 2 ? null : Math.sqrt(squares / (values.size() - 1));
		default:
			throw new RestServer.RestError(400, ERROR, "Invalid statistic type: " + type);
		}
	}

	// queryRelatedRecords

	Object queryRelatedRecords(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		Service service = service(path.group(1));
		Layer layer = service.layer(path.group(2));
		JsonNode relationship = null;
		for (JsonNode candidate : layer.info.path("relationships")) {
			if (String.valueOf(candidate.get("id").asInt()).equals(p.get("relationshipId"))) {
				relationship = candidate;
			}
		}
		if (relationship == null) {
			throw new RestServer.RestError(400, ERROR, "Invalid relationship id: " + p.get("relationshipId"));
		}
		Layer related = service.layer(relationship.get("relatedTableId").asText());
		String relatedKey = null;
		for (JsonNode back : related.info.path("relationships")) {
			if (back.get("id").asInt() == relationship.get("id").asInt()) {
				relatedKey = back.get("keyField").asText();
			}
		}
		String key = relationship.get("keyField").asText();
		List<String> ids = Arrays.asList(String.valueOf(p.get("objectIds")).replace(" ", "").split(","));
		WhereClause definition = new WhereClause(p.get("definitionExpression"));
		List<Object> groups = new ArrayList<Object>();
		Map<String, Object> fieldsOfReply = featureSet(service, related, new ArrayList<Feature>(), p, p.get("outSR"));
		for (Feature source : layer.features) {
			if (!ids.contains(String.valueOf(source.attributes.get(layer.objectIdField())))) {
				continue;
			}
			List<Feature> records = new ArrayList<Feature>();
			for (Feature candidate : related.features) {
				if (source.attributes.get(key) != null && source.attributes.get(key).equals(candidate.attributes.get(relatedKey))
						&& definition.matches(candidate.attributes)) {
					records.add(candidate);
				}
			}
			Map<String, Object> group = new LinkedHashMap<String, Object>();
			group.put("objectId", source.attributes.get(layer.objectIdField()));
			group.put("relatedRecords", featureSet(service, related, records, p, p.get("outSR")).get("features"));
			groups.add(group);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("geometryType", fieldsOfReply.get("geometryType"));
		reply.put("spatialReference", fieldsOfReply.get("spatialReference"));
		reply.put("fields", fieldsOfReply.get("fields"));
		reply.put("relatedRecordGroups", groups);
		return reply;
	}

	// identify

	Object identify(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		Service service = service(path.group(1));
		JsonNode geometryJson = RestServer.MAPPER.readTree(String.valueOf(p.get("geometry")));
		JsonNode extentJson = RestServer.MAPPER.readTree(String.valueOf(p.get("mapExtent")));
		String[] display = String.valueOf(p.get("imageDisplay")).split(",");
		if (!geometryJson.isObject() || !extentJson.isObject() || display.length < 2) {
			throw new RestServer.RestError(400, ERROR, "geometry, mapExtent and imageDisplay are required");
		}
		int inWkid = geometryJson.has("spatialReference") ? geometryJson.get("spatialReference").path("wkid").asInt()
				: GeometryJson.wkid(p.get("sr"), service.wkid);
		int outWkid = GeometryJson.wkid(p.get("sr"), inWkid);
		// the tolerance in pixels as a distance in map units of the input geometry
		double pixel = GeometryJson.read(extentJson).getEnvelopeInternal().getWidth() / Integer.parseInt(display[0].trim());
		// In this stub a missing tolerance counts as zero pixels, so only features that meet the
		// bare geometry are found. The real identify operation requires the tolerance parameter.
		double tolerance = p.get("tolerance") == null ? 0 : Double.parseDouble(p.get("tolerance")) * pixel;
		Geometry search = GeometryJson.project(GeometryJson.read(geometryJson).buffer(tolerance), inWkid, service.wkid);
		String[] layerOption = String.valueOf(p.get("layers")).split(":");
		List<String> ids = layerOption.length > 1 ? Arrays.asList(layerOption[1].split(",")) : null;
		JsonNode layerDefs = p.get("layerDefs") == null ? null : RestServer.MAPPER.readTree(p.get("layerDefs"));
		List<Object> results = new ArrayList<Object>();
		for (Layer layer : service.layers) {
			if (ids != null && !ids.contains(String.valueOf(layer.id()))) {
				continue;
			}
			WhereClause definition = new WhereClause(layerDefs == null ? null : layerDefs.path(String.valueOf(layer.id())).getTextValue());
			for (Feature feature : layer.features) {
				if (definition.matches(feature.attributes) && feature.geometry.intersects(search)) {
					Map<String, Object> result = new LinkedHashMap<String, Object>();
					result.put("layerId", layer.id());
					result.put("layerName", layer.name());
					result.put("displayFieldName", layer.displayField());
					result.put("value", String.valueOf(feature.attributes.get(layer.displayField())));
					result.put("attributes", feature.attributes);
					result.put("geometryType", layer.info.get("geometryType"));
					if (flag(p, "returnGeometry", true)) {
						Map<String, Object> geometry = GeometryJson.write(GeometryJson.project(feature.geometry, service.wkid, outWkid));
						geometry.put("spatialReference", Map.of("wkid", outWkid));
						result.put("geometry", geometry);
					}
					results.add(result);
				}
			}
			// Of the layers options, only top is told apart here. visible is treated like all, so
			// hidden layers are searched too, whereas the real identify keeps to the visible
			// layers.
			if ("top".equals(layerOption[0]) && !results.isEmpty()) {
				break;
			}
		}
		return Map.of("results", results);
	}

	// find

	Object find(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		Service service = service(path.group(1));
		String text = p.get("searchText");
		if (text == null || text.isEmpty()) {
			throw new RestServer.RestError(400, ERROR, "searchText is required");
		}
		boolean contains = flag(p, "contains", true);
		List<String> searchFields = p.get("searchFields") == null || p.get("searchFields").isEmpty() ? null
				: Arrays.asList(p.get("searchFields").toUpperCase().split(","));
		List<String> ids = p.get("layers") == null || p.get("layers").isEmpty() ? null : Arrays.asList(p.get("layers").split(","));
		Map<String, String> layerDefs = new LinkedHashMap<String, String>();
		if (p.get("layerDefs") != null && !p.get("layerDefs").isEmpty()) {
			for (String def : p.get("layerDefs").split(";")) {
				layerDefs.put(def.substring(0, def.indexOf(':')).trim(), def.substring(def.indexOf(':') + 1));
			}
		}
		int outWkid = GeometryJson.wkid(p.get("sr"), service.wkid);
		List<Object> results = new ArrayList<Object>();
		for (Layer layer : service.layers) {
			if (ids != null && !ids.contains(String.valueOf(layer.id()))) {
				continue;
			}
			WhereClause definition = new WhereClause(layerDefs.get(String.valueOf(layer.id())));
			for (Feature feature : layer.features) {
				if (!definition.matches(feature.attributes)) {
					continue;
				}
				for (Map.Entry<String, Object> attribute : feature.attributes.entrySet()) {
					String value = String.valueOf(attribute.getValue());
					if (searchFields != null && !searchFields.contains(attribute.getKey().toUpperCase())
							|| !(contains ? value.toLowerCase().contains(text.toLowerCase()) : value.equalsIgnoreCase(text))) {
						continue;
					}
					Map<String, Object> result = new LinkedHashMap<String, Object>();
					result.put("layerId", layer.id());
					result.put("layerName", layer.name());
					result.put("foundFieldName", attribute.getKey());
					result.put("value", value);
					result.put("displayFieldName", layer.displayField());
					result.put("attributes", feature.attributes);
					result.put("geometryType", layer.info.get("geometryType"));
					if (flag(p, "returnGeometry", true)) {
						Map<String, Object> geometry = GeometryJson.write(GeometryJson.project(feature.geometry, service.wkid, outWkid));
						geometry.put("spatialReference", Map.of("wkid", outWkid));
						result.put("geometry", geometry);
					}
					results.add(result);
				}
			}
		}
		return Map.of("results", results);
	}

	// generateRenderer

	Object generateRenderer(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		Layer layer = service(path.group(1)).layer(path.group(2));
		if (p.get("classificationDef") == null) {
			throw new RestServer.RestError(400, ERROR, "classificationDef is required");
		}
		JsonNode def = RestServer.MAPPER.readTree(p.get("classificationDef"));
		WhereClause where = new WhereClause(p.get("where"));
		List<Feature> features = new ArrayList<Feature>();
		for (Feature feature : layer.features) {
			if (where.matches(feature.attributes)) {
				features.add(feature);
			}
		}
		Map<String, Object> renderer = new LinkedHashMap<String, Object>();
		List<Object> infos = new ArrayList<Object>();
		if ("classBreaksDef".equals(def.path("type").asText())) {
			String field = layer.field(def.path("classificationField").asText()).get("name").asText();
			List<Double> values = new ArrayList<Double>();
			for (Feature feature : features) {
				if (feature.attributes.get(field) instanceof Number) {
					values.add(((Number) feature.attributes.get(field)).doubleValue());
				}
			}
			if (values.isEmpty()) {
				throw new RestServer.RestError(400, ERROR, "No values to classify in " + field);
			}
			Collections.sort(values);
			int count = Math.max(1, def.path("breakCount").asInt(5));
			// Only quantile is told apart in this stub. Natural breaks, standard deviation,
			// geometrical interval and every other method get equal intervals. The
			// normalizationType and normalizationField of the definition are ignored. The real
			// generateRenderer applies all of these.
			boolean quantile = "esriClassifyQuantile".equals(def.path("classificationMethod").asText());
			double min = values.get(0);
			double max = values.get(values.size() - 1);
			double lower = min;
			for (int i = 0; i < count; i++) {
				double upper = i == count - 1 ? max
						: quantile ? values.get((int) Math.ceil((i + 1) * values.size() / (double) count) - 1)
								: min + (max - min) * (i + 1) / count;
				Map<String, Object> info = new LinkedHashMap<String, Object>();
				info.put("classMaxValue", upper);
				info.put("label", number(lower) + " - " + number(upper));
				info.put("description", "");
				info.put("symbol", symbol(layer, def, i, count));
				infos.add(info);
				lower = upper;
			}
			renderer.put("type", "classBreaks");
			renderer.put("field", field);
			renderer.put("minValue", min);
			renderer.put("classBreakInfos", infos);
		} else if ("uniqueValueDef".equals(def.path("type").asText())) {
			List<String> fields = new ArrayList<String>();
			for (JsonNode field : def.path("uniqueValueFields")) {
				fields.add(layer.field(field.asText()).get("name").asText());
			}
			String delimiter = def.path("fieldDelimiter").asText().isEmpty() ? "," : def.path("fieldDelimiter").asText();
			Map<String, Integer> counts = new TreeMap<String, Integer>();
			for (Feature feature : features) {
				List<String> parts = new ArrayList<String>();
				for (String field : fields) {
					parts.add(String.valueOf(feature.attributes.get(field)));
				}
				counts.merge(String.join(delimiter, parts), 1, Integer::sum);
			}
			int i = 0;
			for (Map.Entry<String, Integer> value : counts.entrySet()) {
				Map<String, Object> info = new LinkedHashMap<String, Object>();
				info.put("value", value.getKey());
				info.put("count", value.getValue());
				info.put("label", value.getKey());
				info.put("description", "");
				info.put("symbol", symbol(layer, def, i++, counts.size()));
				infos.add(info);
			}
			renderer.put("type", "uniqueValue");
			for (int f = 0; f < fields.size(); f++) {
				renderer.put("field" + (f + 1), fields.get(f));
			}
			renderer.put("fieldDelimiter", delimiter);
			renderer.put("uniqueValueInfos", infos);
		} else {
			throw new RestServer.RestError(400, ERROR, "Invalid classificationDef type: " + def.path("type").asText());
		}
		return renderer;
	}

	static String number(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	/** @return the base symbol (or one for the layer's geometry) in the colour of class i of n on the ramp. */
	static JsonNode symbol(Layer layer, JsonNode def, int i, int n) throws Exception {
		ObjectNode symbol;
		if (def.has("baseSymbol")) {
			symbol = (ObjectNode) def.get("baseSymbol");
		} else {
			String type = layer.info.get("geometryType").asText();
			symbol = (ObjectNode) RestServer.MAPPER.readTree(type.equals("esriGeometryPolygon")
					? "{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"outline\":{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":1}}"
					: type.equals("esriGeometryPolyline") ? "{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"width\":2}"
							: "{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"size\":8,\"angle\":0,\"xoffset\":0,\"yoffset\":0}");
		}
		JsonNode ramp = def.path("colorRamp");
		JsonNode from = ramp.has("fromColor") ? ramp.get("fromColor") : RestServer.MAPPER.readTree("[255,255,178,255]");
		JsonNode to = ramp.has("toColor") ? ramp.get("toColor") : RestServer.MAPPER.readTree("[189,0,38,255]");
		double t = n > 1 ? i / (double) (n - 1) : 0;
		ObjectNode copy = (ObjectNode) RestServer.MAPPER.readTree(symbol.toString());
		ArrayNode color = copy.putArray("color");
		for (int c = 0; c < 4; c++) {
			color.add((int) Math.round(from.get(c).asInt() + (to.get(c).asInt() - from.get(c).asInt()) * t));
		}
		return copy;
	}
}
