/*
 * Stand-in for the server's network analysis services: {rest}/services/<name>/NAServer/<layer>
 * describes the layer (its default parameters), and its solve, solveClosestFacility and
 * solveServiceArea operations compute routes, closest facilities and service areas on the street
 * graph of the service in stubs/data/network.json (see StreetGraph).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

import stubserver.RestServer.RestError;
import stubserver.StreetGraph.Step;
import stubserver.StreetGraph.Tree;

/**
 * One request to a network analysis layer: its service, the layer's description and a fresh
 * street graph with the request's barriers closed.
 */
class NetworkService {

	private static final String NA = RestServer.REST + "/services/([^/]+)/NAServer/([^/]+)";
	/** Message type of a warning. */
	static final int WARNING = 50;
	private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(=|<>|!=|<=|>=|<|>)\\s*(.+?)\\s*");

	/** Adds the endpoints of the network analysis services to a server. */
	static void register(RestServer server) {
		server.route(NA, (request, path) -> new NetworkService(server, request, path, null).description);
		server.route(NA + "/solve", (request, path) -> new NetworkService(server, request, path,
				"esriNAServerRouteLayer").route());
		server.route(NA + "/solveClosestFacility", (request, path) -> new NetworkService(server, request, path,
				"esriNAServerClosestFacilityLayer").closestFacility());
		server.route(NA + "/solveServiceArea", (request, path) -> new NetworkService(server, request, path,
				"esriNAServerServiceAreaLayer").serviceArea());
	}

	/** An input feature and the node where it was located (-1 if it was not). */
	private static class Located {
		final JsonNode feature;
		final int objectId;
		final String name;
		final int node;

		Located(JsonNode feature, int objectId, String name, int node) {
			this.feature = feature;
			this.objectId = objectId;
			this.name = name;
			this.node = node;
		}
	}

	/** A reached piece of an edge, with the costs at its ends. */
	private static class Piece {
		final LineString line;
		final double from;
		final double to;

		Piece(LineString line, double from, double to) {
			this.line = line;
			this.from = from;
			this.to = to;
		}
	}

	private final RestServer.Request request;
	private final JsonNode network;
	private final JsonNode description;
	private final StreetGraph graph;
	private final String impedance;
	private final Map<String, Object> reply = new LinkedHashMap<String, Object>();
	private final List<Object> messages = new ArrayList<Object>();

	private NetworkService(RestServer server, RestServer.Request request, Matcher path, String layerType)
			throws Exception {
		this.request = request;
		network = server.data("network.json").get(path.group(1));
		description = network == null ? null : network.path("naLayers").get(path.group(2));
		if (description == null) {
			throw new RestError(404, "Service " + path.group(1) + "/NAServer/" + path.group(2) + " not found");
		}
		if (layerType != null && !layerType.equals(description.path("layerType").asText())) {
			throw new RestError(400, "Unable to complete operation.", "The operation is not supported by this layer.");
		}
		graph = new StreetGraph(network);
		impedance = text("impedanceAttributeName", "impedance");
		if (layerType != null && !contains(network.get("attributes"), impedance)) {
			throw new RestError(400, "Unable to complete operation.", "Invalid impedance attribute " + impedance + ".");
		}
	}

	private static boolean contains(JsonNode array, String text) {
		for (JsonNode item : array) {
			if (item.asText().equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** @return the request's parameter, else the layer's default (key), else null. */
	private String text(String name, String key) {
		String value = request.params.get(name);
		if (value != null && !value.isEmpty()) {
			return value;
		}
		JsonNode fallback = description.get(key);
		if (fallback != null && fallback.isArray()) {
			StringBuilder list = new StringBuilder();
			for (JsonNode item : fallback) {
				list.append(list.length() == 0 ? "" : ",").append(item.asText());
			}
			return list.toString();
		}
		return fallback == null || fallback.isNull() ? null : fallback.asText();
	}

	private boolean flag(String name, String key, boolean fallback) {
		String value = text(name, key);
		return value == null ? fallback : Boolean.parseBoolean(value);
	}

	private double number(String name, String key, double fallback) {
		String value = text(name, key);
		return value == null ? fallback : Double.parseDouble(value);
	}

	private void warn(String text) {
		messages.add(map("type", WARNING, "description", text));
	}

	/** @return a JSON object of name/value pairs. */
	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> attributes(Map<String, Object> feature) {
		return (Map<String, Object>) feature.get("attributes");
	}

	// ---- input features

	/**
	 * Reads an input parameter: {"type":"features","features":[...]}, {"type":"layer","layerName",
	 * "where","geometry"} for a layer of the service, or "x,y;x,y".
	 */
	private List<JsonNode> features(String name) throws Exception {
		String value = request.params.get(name);
		List<JsonNode> features = new ArrayList<JsonNode>();
		if (value == null || value.isEmpty()) {
			return features;
		}
		if (!value.trim().startsWith("{")) {
			for (String point : value.split(";")) {
				String[] xy = point.split(",");
				features.add(RestServer.MAPPER.readTree("{\"geometry\":{\"x\":" + Double.parseDouble(xy[0]) + ",\"y\":"
						+ Double.parseDouble(xy[1]) + "}}"));
			}
			return features;
		}
		JsonNode input = RestServer.MAPPER.readTree(value);
		if (!"layer".equals(input.path("type").asText())) {
			for (JsonNode feature : input.path("features")) {
				features.add(feature);
			}
			return features;
		}
		JsonNode layer = network.path("layers").get(input.path("layerName").asText());
		if (layer == null) {
			throw new RestError(400, "Unable to complete operation.", "Layer " + input.path("layerName").asText()
					+ " not found.");
		}
		Geometry filter = input.has("geometry") ? jts(RestServer.MAPPER.readTree(input.get("geometry").asText())) : null;
		for (JsonNode feature : layer.path("features")) {
			if (matches(feature.path("attributes"), input.path("where").asText())
					&& (filter == null || filter.intersects(jts(feature.get("geometry"))))) {
				features.add(feature);
			}
		}
		return features;
	}

	/** A where clause of conditions "field op value" joined by AND. */
	private static boolean matches(JsonNode attributes, String where) {
		if (where.trim().isEmpty()) {
			return true;
		}
		// Only comparisons of one field with a number or a quoted string, joined by AND, are
		// understood here, and OR, LIKE, IN or parentheses are not. The real service accepts full
		// SQL where clauses.
		for (String condition : where.split("(?i)\\s+and\\s+")) {
			Matcher m = CONDITION.matcher(condition);
			if (!m.matches()) {
				throw new RestError(400, "Unable to complete operation.", "Invalid where clause: " + where);
			}
			JsonNode field = attributes.path(m.group(1));
			String literal = m.group(3);
			int order = literal.startsWith("'") ? field.asText().compareTo(literal.substring(1, literal.length() - 1))
					: Double.compare(field.asDouble(), Double.parseDouble(literal));
			String op = m.group(2);
			boolean result = op.equals("=") ? order == 0 : op.equals("<>") || op.equals("!=") ? order != 0
					: op.equals("<") ? order < 0 : op.equals("<=") ? order <= 0 : op.equals(">") ? order > 0 : order >= 0;
			if (!result) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Locates the features of an input on the graph. One that cannot be located is an error, or,
	 * when ignoreInvalidLocations is true, a warning.
	 */
	private List<Located> locate(String name, String className) throws Exception {
		List<Located> located = new ArrayList<Located>();
		boolean ignore = flag("ignoreInvalidLocations", "ignoreInvalidLocations", true);
		for (JsonNode feature : features(name)) {
			JsonNode geometry = feature.path("geometry");
			String label = feature.path("attributes").path("Name").asText();
			if (label.isEmpty()) {
				label = "Location " + (located.size() + 1);
			}
			int node = geometry.has("x") ? graph.locate(geometry.get("x").asDouble(), geometry.get("y").asDouble()) : -1;
			if (node < 0 && !ignore) {
				throw new RestError(400, "Unable to complete operation.", "Location \"" + label + "\" in \"" + className
						+ "\" is unlocated.");
			}
			if (node < 0) {
				warn("Location \"" + label + "\" in \"" + className + "\" is unlocated and was ignored.");
			}
			located.add(new Located(feature, located.size() + 1, label, node));
		}
		return located;
	}

	private static List<Located> valid(List<Located> all) {
		List<Located> valid = new ArrayList<Located>();
		for (Located item : all) {
			if (item.node >= 0) {
				valid.add(item);
			}
		}
		return valid;
	}

	/** Closes the streets that the request's barriers touch, and returns the barriers if asked. */
	private void barriers() throws Exception {
		String[][] kinds = { { "barriers", "returnBarriers", "esriGeometryPoint" },
				{ "polylineBarriers", "returnPolylineBarriers", "esriGeometryPolyline" },
				{ "polygonBarriers", "returnPolygonBarriers", "esriGeometryPolygon" } };
		for (String[] kind : kinds) {
			List<Object> out = new ArrayList<Object>();
			for (JsonNode barrier : features(kind[0])) {
				graph.close(jts(barrier.get("geometry")));
				out.add(barrier);
			}
			if (flag(kind[1], kind[1], false)) {
				reply.put(kind[0], featureSet(kind[2], out));
			}
		}
	}

	// ---- route

	Object route() throws Exception {
		barriers();
		List<Located> stops = locate("stops", "Stops");
		List<Located> valid = valid(stops);
		if (valid.size() < 2) {
			throw new RestError(400, "Unable to complete operation.", "Need at least 2 valid stops.");
		}
		int n = valid.size();
		Tree[] trees = new Tree[n];
		double[][] cost = new double[n][n];
		for (int i = 0; i < n; i++) {
			trees[i] = graph.tree(valid.get(i).node, impedance);
			for (int j = 0; j < n; j++) {
				cost[i][j] = trees[i].cost[valid.get(j).node];
			}
		}
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// Every permutation of the movable stops is tried, so the work grows factorially with the
		// stop count and the exact cheapest order is always found. The real solver uses a
		// heuristic search for the best sequence.
		if (flag("findBestSequence", "findBestSequence", false)) {
			int first = flag("preserveFirstStop", "preserveFirstStop", true) ? 1 : 0;
			int last = flag("preserveLastStop", "preserveLastStop", true) ? n - 1 : n;
			order = best(order.clone(), first, last, cost, order.clone());
		}
		List<List<Step>> legs = new ArrayList<List<Step>>();
		List<Located> sequence = new ArrayList<Located>();
		double[] cumul = new double[n];
		sequence.add(valid.get(order[0]));
		for (int i = 1; i < n; i++) {
			Located from = valid.get(order[i - 1]), to = valid.get(order[i]);
			if (Double.isInfinite(cost[order[i - 1]][order[i]])) {
				throw new RestError(400, "No solution found.", "\"" + to.name + "\" cannot be reached from \"" + from.name
						+ "\".");
			}
			legs.add(StreetGraph.path(trees[order[i - 1]], to.node));
			sequence.add(to);
			cumul[i] = cumul[i - 1] + cost[order[i - 1]][order[i]];
		}
		String routeName = sequence.get(0).name + " - " + sequence.get(n - 1).name;
		if (flag("returnRoutes", "returnRoutes", true)) {
			Map<String, Object> route = routeFeature(1, routeName, legs, sequence);
			attributes(route).putAll(map("FirstStopID", sequence.get(0).objectId, "LastStopID",
					sequence.get(n - 1).objectId, "StopCount", n));
			reply.put("routes", featureSet("esriGeometryPolyline", Collections.<Object> singletonList(route)));
		}
		if (flag("returnDirections", "returnDirections", true)) {
			reply.put("directions", Collections.singletonList(directions(1, routeName, legs, sequence, "startTime")));
		}
		if (flag("returnStops", "returnStops", false)) {
			List<Object> out = new ArrayList<Object>();
			for (Located stop : stops) {
				int at = sequence.indexOf(stop);
				Map<String, Object> attributes = attributes(echo(out, stop));
				attributes.put("RouteName", routeName);
				if (at >= 0) {
					attributes.putAll(map("Sequence", at + 1, "Cumul_" + impedance, cumul[at]));
				}
			}
			reply.put("stops", featureSet("esriGeometryPoint", out));
		}
		reply.put("messages", messages);
		return reply;
	}

	/** The cheapest order of the stops, moving only those in [from, to). */
	private static int[] best(int[] order, int from, int to, double[][] cost, int[] best) {
		if (from >= to - 1) {
			return total(order, cost) < total(best, cost) ? order.clone() : best;
		}
		for (int i = from; i < to; i++) {
			swap(order, from, i);
			best = best(order, from + 1, to, cost, best);
			swap(order, from, i);
		}
		return best;
	}

	private static void swap(int[] order, int i, int j) {
		int keep = order[i];
		order[i] = order[j];
		order[j] = keep;
	}

	private static double total(int[] order, double[][] cost) {
		double total = 0;
		for (int i = 1; i < order.length; i++) {
			total += cost[order[i - 1]][order[i]];
		}
		return total;
	}

	// ---- closest facility

	Object closestFacility() throws Exception {
		barriers();
		List<Located> facilities = locate("facilities", "Facilities");
		List<Located> incidents = locate("incidents", "Incidents");
		int count = (int) number("defaultTargetFacilityCount", "defaultTargetFacilityCount", 1);
		double cutoff = number("defaultCutoff", "defaultCutoff", Double.POSITIVE_INFINITY);
		boolean fromFacility = "esriNATravelDirectionFromFacility".equals(text("travelDirection", "travelDirection"));
		List<Object> routes = new ArrayList<Object>();
		List<Object> directions = new ArrayList<Object>();
		for (Located incident : valid(incidents)) {
			Tree tree = graph.tree(incident.node, impedance);
			List<Located> found = new ArrayList<Located>();
			for (Located facility : valid(facilities)) {
				if (tree.cost[facility.node] <= cutoff) {
					found.add(facility);
				}
			}
			found.sort(Comparator.comparingDouble(facility -> tree.cost[facility.node]));
			if (found.isEmpty()) {
				warn("No facility found for \"" + incident.name + "\".");
			}
			for (int rank = 0; rank < Math.min(count, found.size()); rank++) {
				Located facility = found.get(rank);
				List<Step> steps = StreetGraph.path(tree, facility.node);
				List<Located> ends = Arrays.asList(incident, facility);
				if (fromFacility) {
					List<Step> back = new ArrayList<Step>();
					for (Step step : steps) {
						back.add(0, new Step(step.edge, step.to));
					}
					steps = back;
					ends = Arrays.asList(facility, incident);
				}
				String name = ends.get(0).name + " - " + ends.get(1).name;
				int id = routes.size() + 1;
				Map<String, Object> route = routeFeature(id, name, Collections.singletonList(steps), ends);
				attributes(route).putAll(map("IncidentID", incident.objectId, "FacilityID", facility.objectId,
						"FacilityRank", rank + 1));
				routes.add(route);
				directions.add(directions(id, name, Collections.singletonList(steps), ends, "timeOfDay"));
			}
		}
		if (flag("returnCFRoutes", "returnCFRoutes", true)) {
			reply.put("routes", featureSet("esriGeometryPolyline", routes));
		}
		if (flag("returnDirections", "returnDirections", false)) {
			reply.put("directions", directions);
		}
		String[][] echoes = { { "returnFacilities", "facilities" }, { "returnIncidents", "incidents" } };
		for (String[] kind : echoes) {
			if (flag(kind[0], kind[0], false)) {
				List<Object> out = new ArrayList<Object>();
				for (Located item : kind[1].equals("facilities") ? facilities : incidents) {
					echo(out, item);
				}
				reply.put(kind[1], featureSet("esriGeometryPoint", out));
			}
		}
		reply.put("messages", messages);
		return reply;
	}

	// ---- service area

	Object serviceArea() throws Exception {
		barriers();
		List<Located> facilities = locate("facilities", "Facilities");
		List<Double> breaks = new ArrayList<Double>();
		String given = request.params.get("defaultBreaks");
		if (given != null && !given.isEmpty()) {
			for (String value : given.split(",")) {
				breaks.add(Double.valueOf(value.trim()));
			}
		} else {
			for (JsonNode value : description.path("defaultBreaks")) {
				breaks.add(value.asDouble());
			}
		}
		Collections.sort(breaks);
		String polygons = text("outputPolygons", "outputPolygons");
		boolean lines = !"esriNAOutputLineNone".equals(text("outputLines", "outputLineType"));
		double trim = number("trimPolygonDistance", "trimPolygonDistance", 100);
		List<Object> areas = new ArrayList<Object>();
		List<Object> pieces = new ArrayList<Object>();
		for (Located facility : valid(facilities)) {
			Tree tree = graph.tree(facility.node, impedance);
			for (double limit : breaks) {
				List<Piece> reached = reached(tree, limit);
				if (reached.isEmpty()) {
					warn("\"" + facility.name + "\" reaches no street within " + limit + ".");
					continue;
				}
				if (!"esriNAOutputPolygonNone".equals(polygons)) {
					List<Geometry> parts = new ArrayList<Geometry>();
					for (Piece piece : reached) {
						parts.add(piece.line);
					}
					Geometry area = StreetGraph.FACTORY.buildGeometry(parts).buffer(trim);
					// Simplified polygons here are the convex hull of the buffered streets. The
					// real service generalizes the polygon but still follows the streets reached,
					// so its simplified areas are not convex hulls.
					if ("esriNAOutputPolygonSimplified".equals(polygons)) {
						area = area.convexHull();
					}
					// Each polygon runs from 0 to its break, and no splitPolygonsAtBreaks or
					// overlapPolygons parameter is read. By default the real service splits the
					// areas into rings between consecutive breaks.
					areas.add(map("attributes", map("ObjectID", areas.size() + 1, "FacilityID", facility.objectId, "Name",
							facility.name + " : 0 - " + format(limit), "FromBreak", 0, "ToBreak", limit), "geometry",
							map("rings", rings(area))));
				}
				if (lines && limit == breaks.get(breaks.size() - 1)) {
					for (Piece piece : reached) {
						pieces.add(map("attributes", map("ObjectID", pieces.size() + 1, "FacilityID", facility.objectId,
								"FromCumul_" + impedance, piece.from, "ToCumul_" + impedance, piece.to), "geometry",
								map("paths", Collections.singletonList(path(piece.line.getCoordinates())))));
					}
				}
			}
		}
		reply.put("saPolygons", featureSet("esriGeometryPolygon", areas));
		if (lines) {
			reply.put("saPolylines", featureSet("esriGeometryPolyline", pieces));
		}
		if (flag("returnFacilities", "returnFacilities", false)) {
			List<Object> out = new ArrayList<Object>();
			for (Located facility : facilities) {
				echo(out, facility);
			}
			reply.put("facilities", featureSet("esriGeometryPoint", out));
		}
		reply.put("messages", messages);
		return reply;
	}

	/** The pieces of the open edges that the tree reaches within a cost; each edge is covered once. */
	private List<Piece> reached(Tree tree, double limit) {
		List<Piece> pieces = new ArrayList<Piece>();
		for (StreetGraph.Edge edge : graph.edges) {
			if (graph.isClosed(edge)) {
				continue;
			}
			double cost = graph.cost(edge, impedance);
			boolean forward = tree.cost[edge.from] <= tree.cost[edge.to];
			int near = forward ? edge.from : edge.to, far = forward ? edge.to : edge.from;
			double covered = Math.max(0, Math.min(1, (limit - tree.cost[near]) / cost));
			double back = Math.max(0, Math.min(1 - covered, (limit - tree.cost[far]) / cost));
			if (covered > 0) {
				pieces.add(piece(near, far, covered, tree.cost[near], cost));
			}
			if (back > 0) {
				pieces.add(piece(far, near, back, tree.cost[far], cost));
			}
		}
		return pieces;
	}

	/** The first fraction of an edge from one of its nodes. */
	private Piece piece(int from, int to, double fraction, double base, double cost) {
		double[] a = graph.nodes.get(from), b = graph.nodes.get(to);
		LineString line = StreetGraph.FACTORY.createLineString(new Coordinate[] { new Coordinate(a[0], a[1]),
				new Coordinate(a[0] + fraction * (b[0] - a[0]), a[1] + fraction * (b[1] - a[1])) });
		return new Piece(line, base, base + fraction * cost);
	}

	// ---- output

	/** A route feature: its name, costs and line, as the outputLines parameter asks. */
	private Map<String, Object> routeFeature(int id, String name, List<List<Step>> legs, List<Located> stops) {
		Map<String, Object> attributes = map("ObjectID", id, "Name", name);
		Map<String, Object> route = map("attributes", attributes);
		double length = 0, time = 0;
		List<double[]> line = new ArrayList<double[]>();
		for (List<Step> leg : legs) {
			for (Step step : leg) {
				length += graph.cost(step.edge, "Length");
				time += graph.cost(step.edge, "Time");
				addPoint(line, graph.nodes.get(step.from));
				addPoint(line, graph.nodes.get(step.to));
			}
		}
		attributes.put("Total_" + impedance, "Time".equals(impedance) ? time : length);
		String accumulate = text("accumulateAttributeNames", "accumulateAttributeNames");
		for (String attribute : accumulate == null ? new String[0] : accumulate.split(",")) {
			// Only Length and Time are accumulated, and any other name in accumulateAttributeNames
			// is dropped without a message. The real service accumulates any cost attribute of the
			// network.
			if (attribute.equals("Length") || attribute.equals("Time")) {
				attributes.put("Total_" + attribute, attribute.equals("Time") ? time : length);
			}
		}
		String lines = text("outputLines", "outputLineType");
		if ("esriNAOutputLineStraight".equals(lines)) {
			line.clear();
			for (Located stop : stops) {
				addPoint(line, graph.nodes.get(stop.node));
			}
		}
		if (!"esriNAOutputLineNone".equals(lines) && !line.isEmpty()) {
			route.put("geometry", map("paths", Collections.singletonList(line)));
		}
		return route;
	}

	private static void addPoint(List<double[]> line, double[] point) {
		if (line.isEmpty() || !Arrays.equals(line.get(line.size() - 1), point)) {
			line.add(point);
		}
	}

	/**
	 * The directions of a route: a departure, one direction for each run of steps on the same
	 * street with the turn onto it, and an arrival at each further stop. Lengths are in the
	 * directionsLengthUnits, times in minutes; ETAs count from the time parameter named.
	 */
	private Map<String, Object> directions(int id, String name, List<List<Step>> legs, List<Located> stops, String timeParam) {
		String unit = text("directionsLengthUnits", "directionsLengthUnits");
		JsonNode units = network.get("lengthUnits").get(unit);
		if (units == null) {
			throw new RestError(400, "Unable to complete operation.", "Invalid directions length unit " + unit + ".");
		}
		double metersPerUnit = units.get(0).asDouble();
		String start = request.params.get(timeParam);
		long eta = start == null || start.isEmpty() ? 0 : Long.parseLong(start);
		List<Object> features = new ArrayList<Object>();
		List<double[]> all = new ArrayList<double[]>();
		double[] first = graph.nodes.get(stops.get(0).node);
		all.add(first);
		direction(features, "Start at " + stops.get(0).name, "esriDMTDepart", 0, 0, eta, Arrays.asList(first, first),
				units, stops.get(0).name, "esriDSTDepart");
		double totalLength = 0, totalTime = 0;
		for (int i = 0; i < legs.size(); i++) {
			List<Step> leg = legs.get(i);
			double[] heading = null;
			for (int s = 0; s < leg.size();) {
				String street = leg.get(s).edge.street;
				List<double[]> line = new ArrayList<double[]>();
				double length = 0, time = 0;
				double[] in = null;
				for (; s < leg.size() && leg.get(s).edge.street.equals(street); s++) {
					Step step = leg.get(s);
					double[] a = graph.nodes.get(step.from), b = graph.nodes.get(step.to);
					in = in == null ? new double[] { b[0] - a[0], b[1] - a[1] } : in;
					addPoint(line, a);
					addPoint(line, b);
					length += graph.cost(step.edge, "Length");
					time += graph.cost(step.edge, "Time");
				}
				String[] turn = turn(heading, in);
				double[] end = line.get(line.size() - 1), before = line.get(line.size() - 2);
				heading = new double[] { end[0] - before[0], end[1] - before[1] };
				all.addAll(line);
				totalLength += length;
				totalTime += time;
				direction(features, turn[0] + street, turn[1], length / metersPerUnit, time, eta, line, units, street,
						"esriDSTStreetName");
				eta += Math.round(time * 60000);
			}
			Located stop = stops.get(i + 1);
			double[] at = graph.nodes.get(stop.node);
			boolean last = i == legs.size() - 1;
			direction(features, (last ? "Finish at " : "Arrive at ") + stop.name, "esriDMTStop", 0, 0, eta,
					Arrays.asList(at, at), units, stop.name, "esriDSTArrive");
			if (!last) {
				direction(features, "Depart " + stop.name, "esriDMTDepart", 0, 0, eta, Arrays.asList(at, at), units,
						stop.name, "esriDSTDepart");
			}
		}
		double[] envelope = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[] point : all) {
			envelope = new double[] { Math.min(envelope[0], point[0]), Math.min(envelope[1], point[1]),
					Math.max(envelope[2], point[0]), Math.max(envelope[3], point[1]) };
		}
		return map("routeId", id, "routeName", name, "summary", map("totalLength", totalLength / metersPerUnit,
				"totalTime", totalTime, "totalDriveTime", totalTime, "envelope", map("xmin", envelope[0], "ymin",
						envelope[1], "xmax", envelope[2], "ymax", envelope[3], "spatialReference",
						network.get("spatialReference"))), "features", features);
	}

	/** @return the words and maneuver for going from one heading to the next (null: the start of a leg). */
	private static String[] turn(double[] from, double[] to) {
		if (from == null) {
			String way = Math.abs(to[0]) >= Math.abs(to[1]) ? (to[0] > 0 ? "east" : "west") : (to[1] > 0 ? "north"
					: "south");
			return new String[] { "Go " + way + " on ", "esriDMTStraight" };
		}
		double cross = from[0] * to[1] - from[1] * to[0];
		double dot = from[0] * to[0] + from[1] * to[1];
		double size = Math.hypot(from[0], from[1]) * Math.hypot(to[0], to[1]);
		if (dot < -0.99 * size) {
			return new String[] { "Make a U-turn onto ", "esriDMTUTurn" };
		}
		if (Math.abs(cross) < 0.1 * size) {
			return new String[] { "Continue onto ", "esriDMTStraight" };
		}
		return cross > 0 ? new String[] { "Turn left onto ", "esriDMTTurnLeft" } : new String[] {
				"Turn right onto ", "esriDMTTurnRight" };
	}

	private static void direction(List<Object> features, String text, String maneuver, double length, double time,
			long eta, List<double[]> line, JsonNode units, String name, String nameType) {
		List<Object> strings = new ArrayList<Object>();
		strings.add(map("string", name, "stringType", nameType));
		if (length > 0) {
			strings.add(map("string", format(length) + " " + units.get(1).asText(), "stringType", "esriDSTLength"));
			strings.add(map("string", format(time) + " min", "stringType", "esriDSTTime"));
		}
		features.add(map("attributes", map("length", length, "time", time, "text", text, "ETA", eta, "maneuverType",
				maneuver), "compressedGeometry", compress(line), "strings", strings));
	}

	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
	}

	/**
	 * A line as a compressed geometry: signed base-32 numbers, the coordinate scale first, then the
	 * x and y differences of each point from the one before, in scaled units.
	 */
	static String compress(List<double[]> line) {
		long scale = 100, x = 0, y = 0;
		StringBuilder out = new StringBuilder(signed(scale));
		for (double[] point : line) {
			long px = Math.round(point[0] * scale), py = Math.round(point[1] * scale);
			out.append(signed(px - x)).append(signed(py - y));
			x = px;
			y = py;
		}
		return out.toString();
	}

	private static String signed(long value) {
		return (value < 0 ? "" : "+") + Long.toString(value, 32);
	}

	/** An input feature as returned: its attributes with ObjectID, Name and Status (0 located, 1 not). */
	private static Map<String, Object> echo(List<Object> out, Located item) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		for (Iterator<Map.Entry<String, JsonNode>> it = item.feature.path("attributes").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			attributes.put(field.getKey(), field.getValue());
		}
		attributes.putAll(map("ObjectID", item.objectId, "Name", item.name, "Status", item.node < 0 ? 1 : 0));
		Map<String, Object> feature = map("attributes", attributes);
		if (item.feature.has("geometry")) {
			feature.put("geometry", item.feature.get("geometry"));
		}
		out.add(feature);
		return feature;
	}

	private Map<String, Object> featureSet(String geometryType, List<Object> features) {
		return map("geometryType", geometryType, "spatialReference", network.get("spatialReference"), "features",
				features);
	}

	private static List<double[]> path(Coordinate[] coordinates) {
		List<double[]> line = new ArrayList<double[]>();
		for (Coordinate c : coordinates) {
			line.add(new double[] { c.x, c.y });
		}
		return line;
	}

	/** The rings of a polygon or multipolygon, outer rings clockwise and holes counterclockwise. */
	private static List<Object> rings(Geometry area) {
		List<Object> rings = new ArrayList<Object>();
		for (int i = 0; i < area.getNumGeometries(); i++) {
			Polygon polygon = (Polygon) area.getGeometryN(i);
			for (int r = -1; r < polygon.getNumInteriorRing(); r++) {
				Coordinate[] ring = (r < 0 ? polygon.getExteriorRing() : polygon.getInteriorRingN(r)).getCoordinates();
				if (Orientation.isCCW(ring) == (r < 0)) {
					Collections.reverse(Arrays.asList(ring));
				}
				rings.add(path(ring));
			}
		}
		return rings;
	}

	/** A geometry in the service's JSON form as a JTS geometry. */
	static Geometry jts(JsonNode geometry) {
		if (geometry.has("x")) {
			return StreetGraph.FACTORY.createPoint(new Coordinate(geometry.get("x").asDouble(), geometry.get("y")
					.asDouble()));
		}
		List<Geometry> parts = new ArrayList<Geometry>();
		if (geometry.has("points")) {
			for (JsonNode point : geometry.get("points")) {
				parts.add(StreetGraph.FACTORY.createPoint(new Coordinate(point.get(0).asDouble(), point.get(1).asDouble())));
			}
		}
		boolean rings = geometry.has("rings");
		for (JsonNode path : geometry.path(rings ? "rings" : "paths")) {
			Coordinate[] coordinates = new Coordinate[path.size()];
			for (int i = 0; i < path.size(); i++) {
				coordinates[i] = new Coordinate(path.get(i).get(0).asDouble(), path.get(i).get(1).asDouble());
			}
			parts.add(rings ? StreetGraph.FACTORY.createPolygon(coordinates) : StreetGraph.FACTORY
					.createLineString(coordinates));
		}
		if (geometry.has("xmin")) {
			parts.add(StreetGraph.FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(geometry.get("xmin")
					.asDouble(), geometry.get("xmax").asDouble(), geometry.get("ymin").asDouble(), geometry.get("ymax")
					.asDouble())));
		}
		return StreetGraph.FACTORY.buildGeometry(parts);
	}
}
