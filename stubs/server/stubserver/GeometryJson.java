/*
 * Part of the stand-in REST server (see RestServer): reads and writes the server's JSON geometries
 * (points, multipoints, polylines, polygons, envelopes) as JTS geometries for the spatial tests of
 * the map service endpoints, and projects them between the spatial references the stand-in
 * serves (4326 and web mercator 102100/3857) with Proj4J.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.geom.Puntal;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/** JSON geometries to and from JTS, and their projection. */
public class GeometryJson {

	static final GeometryFactory FACTORY = new GeometryFactory();

	/** Reads a JSON geometry; null for a missing one. */
	public static Geometry read(JsonNode json) {
		if (json == null || json.isNull()) {
			return null;
		}
		if (json.has("x")) {
			return FACTORY.createPoint(new Coordinate(json.get("x").asDouble(), json.get("y").asDouble()));
		}
		if (json.has("xmin")) {
			return FACTORY.toGeometry(new Envelope(json.get("xmin").asDouble(), json.get("xmax").asDouble(),
					json.get("ymin").asDouble(), json.get("ymax").asDouble()));
		}
		if (json.has("points")) {
			return FACTORY.createMultiPointFromCoords(coordinates(json.get("points")));
		}
		if (json.has("paths")) {
			List<LineString> lines = new ArrayList<LineString>();
			for (JsonNode path : json.get("paths")) {
				lines.add(FACTORY.createLineString(coordinates(path)));
			}
			return FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
		}
		if (json.has("rings")) {
			// outer rings and holes by the even-odd rule
			Geometry polygon = FACTORY.createPolygon();
			for (JsonNode ring : json.get("rings")) {
				polygon = polygon.symDifference(FACTORY.createPolygon(coordinates(ring)));
			}
			return polygon;
		}
		throw new RestServer.RestError(400, "Unable to complete operation.", "Invalid geometry: " + json);
	}

	private static Coordinate[] coordinates(JsonNode array) {
		Coordinate[] coordinates = new Coordinate[array.size()];
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = new Coordinate(array.get(i).get(0).asDouble(), array.get(i).get(1).asDouble());
		}
		return coordinates;
	}

	/** @return the esriGeometry* name of the kind of a geometry. */
	public static String type(Geometry geometry) {
		if (geometry instanceof Point) {
			return "esriGeometryPoint";
		}
		if (geometry instanceof Puntal) {
			return "esriGeometryMultipoint";
		}
		return geometry instanceof Polygonal ? "esriGeometryPolygon" : "esriGeometryPolyline";
	}

	/** Writes a geometry as JSON (a map for the object mapper). */
	public static Map<String, Object> write(Geometry geometry) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (geometry instanceof Point) {
			json.put("x", geometry.getCoordinate().x);
			json.put("y", geometry.getCoordinate().y);
		} else if (geometry instanceof Puntal) {
			json.put("points", xy(geometry.getCoordinates()));
		} else if (geometry instanceof Polygonal) {
			List<Object> rings = new ArrayList<Object>();
			for (int i = 0; i < geometry.getNumGeometries(); i++) {
				Polygon polygon = (Polygon) geometry.getGeometryN(i);
				rings.add(xy(polygon.getExteriorRing().getCoordinates()));
				for (int hole = 0; hole < polygon.getNumInteriorRing(); hole++) {
					rings.add(xy(polygon.getInteriorRingN(hole).getCoordinates()));
				}
			}
			json.put("rings", rings);
		} else {
			List<Object> paths = new ArrayList<Object>();
			for (int i = 0; i < geometry.getNumGeometries(); i++) {
				paths.add(xy(geometry.getGeometryN(i).getCoordinates()));
			}
			json.put("paths", paths);
		}
		return json;
	}

	private static List<double[]> xy(Coordinate[] coordinates) {
		List<double[]> points = new ArrayList<double[]>();
		for (Coordinate c : coordinates) {
			points.add(new double[] { c.x, c.y });
		}
		return points;
	}

	/** @return the wkid of a spatial reference parameter: a number or {"wkid":n}; the default if absent. */
	public static int wkid(String parameter, int defaultWkid) throws Exception {
		if (parameter == null || parameter.isEmpty()) {
			return defaultWkid;
		}
		if (parameter.trim().startsWith("{")) {
			return RestServer.MAPPER.readTree(parameter).path("wkid").asInt(defaultWkid);
		}
		return Integer.parseInt(parameter.trim());
	}

	private static boolean isWebMercator(int wkid) {
		return wkid == 102100 || wkid == 102113 || wkid == 3857;
	}

	/**
	 * @return a copy of the geometry projected from one spatial reference to another (4326 or web
	 *         mercator).
	 */
	public static Geometry project(Geometry geometry, int fromWkid, int toWkid) {
		if (fromWkid == toWkid || isWebMercator(fromWkid) && isWebMercator(toWkid)) {
			return geometry;
		}
		final CoordinateTransform transform = new CoordinateTransformFactory().createTransform(crs(fromWkid), crs(toWkid));
		Geometry copy = geometry.copy();
		copy.apply(new CoordinateFilter() {
			@Override
			public void filter(Coordinate c) {
				ProjCoordinate out = transform.transform(new ProjCoordinate(c.x, c.y), new ProjCoordinate());
				c.x = out.x;
				c.y = out.y;
			}
		});
		copy.geometryChanged();
		return copy;
	}

	private static org.locationtech.proj4j.CoordinateReferenceSystem crs(int wkid) {
		if (wkid != 4326 && !isWebMercator(wkid)) {
			throw new RestServer.RestError(400, "Unable to complete operation.", "Unsupported spatial reference: " + wkid);
		}
		return new CRSFactory().createFromName("EPSG:" + (wkid == 4326 ? 4326 : 3857));
	}
}
