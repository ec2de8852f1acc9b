/*
 * Part of the stand-in REST server (see RestServer): the operations of the geocode services,
 * matching against the address tables of stubs/data/addresses.json. A candidate's score is the
 * share of the words asked for that the address holds; the locator's MinimumCandidateScore
 * (services.json) drops weaker ones. Reverse geocoding gives the nearest address.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.codehaus.jackson.JsonNode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Paths: {@code /arcgis/rest/services/<name>/GeocodeServer/findAddressCandidates},
 * {@code .../geocodeAddresses}, {@code .../reverseGeocode} and {@code .../find}; the service
 * description itself is served from services.json.
 */
public class GeocodeEndpoints {

	static final List<String> ADDRESS_FIELDS = Arrays.asList("Address", "City", "Postal");

	private final RestServer server;

	GeocodeEndpoints(RestServer server) {
		this.server = server;
	}

	/** Adds the endpoints to the server. */
	public static void register(RestServer server) {
		GeocodeEndpoints endpoints = new GeocodeEndpoints(server);
		String service = RestServer.REST + "/services/([^/]+)/GeocodeServer";
		server.route(service + "/findAddressCandidates", endpoints::findAddressCandidates);
		server.route(service + "/geocodeAddresses", endpoints::geocodeAddresses);
		server.route(service + "/reverseGeocode", endpoints::reverseGeocode);
		server.route(service + "/find", endpoints::find);
	}

	/** An address of the table and its score for a request. */
	static class Candidate {
		final JsonNode address;
		final int score;

		Candidate(JsonNode address, int score) {
			this.address = address;
			this.score = score;
		}

		String text() {
			List<String> parts = new ArrayList<String>();
			for (String field : ADDRESS_FIELDS) {
				parts.add(address.path(field).asText());
			}
			return String.join(", ", parts);
		}
	}

	JsonNode table(String name) throws Exception {
		JsonNode table = server.data("addresses.json").get(name);
		if (table == null) {
			throw new RestServer.RestError(404, "Service " + name + "/GeocodeServer not found");
		}
		return table;
	}

	int minimumScore(String name) throws Exception {
		return server.data("services.json").path(name + "/GeocodeServer").path("description").path("locatorProperties")
				.path("MinimumCandidateScore").asInt(0);
	}

	static Set<String> words(String text) {
		Set<String> words = new HashSet<String>();
		for (String word : text.toLowerCase().split("[^\\p{Alnum}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	/** @return the addresses that hold enough of the words of the text, best first. */
	List<Candidate> match(String name, String text) throws Exception {
		Set<String> asked = words(text);
		List<Candidate> candidates = new ArrayList<Candidate>();
		if (asked.isEmpty()) {
			return candidates;
		}
		int minimum = minimumScore(name);
		for (JsonNode address : table(name)) {
			Set<String> held = new HashSet<String>(asked);
			held.retainAll(words(new Candidate(address, 0).text()));
			int score = Math.round(100f * held.size() / asked.size());
			if (score > 0 && score >= minimum) {
				candidates.add(new Candidate(address, score));
			}
		}
		candidates.sort((a, b) -> b.score - a.score);
		return candidates;
	}

	/** @return the words asked for in the address fields of the parameters (or the single line). */
	static String asked(JsonNode fields) {
		StringBuilder text = new StringBuilder(fields.path("SingleLine").asText());
		for (String field : ADDRESS_FIELDS) {
			text.append(' ').append(fields.path(field).asText());
		}
		return text.toString();
	}

	static Map<String, Object> location(JsonNode address, int outWkid) {
		Geometry point = GeometryJson.FACTORY.createPoint(new Coordinate(address.get("x").asDouble(), address.get("y").asDouble()));
		return GeometryJson.write(GeometryJson.project(point, 4326, outWkid));
	}

	/** @return the attributes of a candidate: the address fields asked for by outFields, and the score. */
	static Map<String, Object> attributes(Candidate candidate, String outFields) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		List<String> wanted = outFields == null ? null : Arrays.asList(outFields.split(","));
		for (String field : ADDRESS_FIELDS) {
			if (wanted != null && (wanted.contains("*") || wanted.contains(field))) {
				attributes.put(field, candidate.address.path(field).asText());
			}
		}
		attributes.put("Match_addr", candidate.text());
		attributes.put("Score", candidate.score);
		return attributes;
	}

	Object findAddressCandidates(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		int outWkid = GeometryJson.wkid(p.get("outSR"), 4326);
		List<Object> out = new ArrayList<Object>();
		// Every candidate at or above the minimum score comes back, and the search looks only at
		// the address text; ArcGIS findAddressCandidates instead caps the list by maxLocations and
		// can narrow or rank it by searchExtent and location, all of which this stub ignores.
		for (Candidate candidate : match(path.group(1), asked(RestServer.MAPPER.valueToTree(p)))) {
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("address", candidate.text());
			json.put("location", location(candidate.address, outWkid));
			json.put("score", candidate.score);
			json.put("attributes", attributes(candidate, p.get("outFields")));
			out.add(json);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("spatialReference", Map.of("wkid", outWkid));
		reply.put("candidates", out);
		return reply;
	}

	Object geocodeAddresses(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		int outWkid = GeometryJson.wkid(p.get("outSR"), 4326);
		JsonNode records = RestServer.MAPPER.readTree(String.valueOf(p.get("addresses"))).path("records");
		if (!records.isArray()) {
			throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "addresses must hold records");
		}
		List<Object> out = new ArrayList<Object>();
		for (JsonNode record : records) {
			JsonNode fields = record.path("attributes");
			List<Candidate> candidates = match(path.group(1), asked(fields));
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("ResultID", fields.path("OBJECTID").asInt());
			// A record gets only M (matched to the best candidate) or U (unmatched) here, while
			// ArcGIS geocodeAddresses can also report T when the best candidates tie, which this
			// stub never gives.
			if (candidates.isEmpty()) {
				json.put("address", "");
				json.put("score", 0);
				attributes.put("Status", "U");
			} else {
				json.put("address", candidates.get(0).text());
				json.put("location", location(candidates.get(0).address, outWkid));
				json.put("score", candidates.get(0).score);
				attributes.put("Status", "M");
				attributes.put("Match_addr", candidates.get(0).text());
			}
			json.put("attributes", attributes);
			out.add(json);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("spatialReference", Map.of("wkid", outWkid));
		reply.put("locations", out);
		return reply;
	}

	Object reverseGeocode(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		String location = String.valueOf(p.get("location")).trim();
		Geometry point;
		int inWkid = 4326;
		if (location.startsWith("{")) {
			JsonNode json = RestServer.MAPPER.readTree(location);
			inWkid = json.path("spatialReference").path("wkid").asInt(4326);
			point = GeometryJson.read(json);
		} else {
			String[] xy = location.split(",");
			point = GeometryJson.FACTORY.createPoint(new Coordinate(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
		}
		Coordinate at = GeometryJson.project(point, inWkid, 4326).getCoordinate();
		double distance = p.get("distance") == null ? 0 : Double.parseDouble(p.get("distance"));
		JsonNode nearest = null;
		double nearestMeters = Double.MAX_VALUE;
		for (JsonNode address : table(path.group(1))) {
			double meters = meters(at, address.get("x").asDouble(), address.get("y").asDouble());
			if (meters < nearestMeters) {
				nearest = address;
				nearestMeters = meters;
			}
		}
		if (nearest == null || distance > 0 && nearestMeters > distance) {
			throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Unable to find address for the specified location.");
		}
		Map<String, Object> address = new LinkedHashMap<String, Object>();
		for (String field : ADDRESS_FIELDS) {
			address.put(field, nearest.path(field).asText());
		}
		int outWkid = GeometryJson.wkid(p.get("outSR"), inWkid);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("address", address);
		Map<String, Object> nearestLocation = location(nearest, outWkid);
		nearestLocation.put("spatialReference", Map.of("wkid", outWkid));
		reply.put("location", nearestLocation);
		return reply;
	}

	/** @return the distance in metres between two WGS 84 positions (spherical earth). */
	static double meters(Coordinate a, double x, double y) {
		double lat1 = Math.toRadians(a.y), lat2 = Math.toRadians(y);
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(x - a.x) / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
	}

	Object find(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		int outWkid = GeometryJson.wkid(p.get("outSR"), 4326);
		int maxLocations = p.get("maxLocations") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("maxLocations"));
		Geometry bbox = null;
		int bboxWkid = 4326;
		if (p.get("bbox") != null) {
			JsonNode json = RestServer.MAPPER.readTree(p.get("bbox"));
			bboxWkid = json.path("spatialReference").path("wkid").asInt(4326);
			bbox = GeometryJson.read(json);
		}
		Coordinate near = null;
		if (p.get("location") != null) {
			JsonNode json = RestServer.MAPPER.readTree(p.get("location"));
			near = GeometryJson.project(GeometryJson.read(json), json.path("spatialReference").path("wkid").asInt(4326), 4326)
					.getCoordinate();
		}
		List<Object> out = new ArrayList<Object>();
		for (Candidate candidate : match(path.group(1), String.valueOf(p.get("text")))) {
			Geometry point = GeometryJson.FACTORY.createPoint(
					new Coordinate(candidate.address.get("x").asDouble(), candidate.address.get("y").asDouble()));
			if (out.size() >= maxLocations || bbox != null && !GeometryJson.project(point, 4326, bboxWkid).intersects(bbox)
					|| near != null && meters(near, point.getCoordinate().x, point.getCoordinate().y) > Double.parseDouble(p.get("distance"))) {
				continue;
			}
			Geometry projected = GeometryJson.project(point, 4326, outWkid);
			double x = projected.getCoordinate().x, y = projected.getCoordinate().y;
			double half = outWkid == 4326 ? 0.001 : 100;
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("score", candidate.score);
			attributes.put("Match_addr", candidate.text());
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("name", candidate.text());
			json.put("extent", Map.of("xmin", x - half, "ymin", y - half, "xmax", x + half, "ymax", y + half));
			json.put("feature", Map.of("geometry", GeometryJson.write(projected), "attributes", attributes));
			out.add(json);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("spatialReference", Map.of("wkid", outWkid));
		reply.put("locations", out);
		return reply;
	}
}
