/*
 * Each call decodes its shape bytes by importing them and exporting JSON, building a Shape of
 * coordinate arrays in which an open ring gets a copy of its first point appended. Shape.jts makes
 * clockwise rings shells and puts each counter-clockwise ring into the first shell that holds its
 * first vertex, or else makes it a shell of its own and sets orphanRings, which
 * nativeIsSimpleAsFeature reports as not simple. Results return through encode, which keeps only
 * the parts of the JTS result with the dimension of the requested kind and turns the JSON back
 * into shape bytes; intersection takes the lower dimension of its two inputs, union the highest,
 * and buffers always give rings. Projection calls get a Proj4J transform from
 * SpatialReferenceStandIn and give null where none exists, and an envelope is projected as an 11
 * by 11 grid of points. Vertex numbering across parts skips each ring's closing point.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.sf.geographiclib.Geodesic;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.geom.util.LineStringExtracter;
import org.locationtech.jts.geom.util.PointExtracter;
import org.locationtech.jts.geom.util.PolygonExtracter;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.datum.Ellipsoid;

/**
 * Stand-in for the engine library's geometry calls (see stubs/runtimecore/GlueGenerator.java). Shapes
 * are read and written with the project's own shape and JSON operators; the operations hand on to
 * JTS, projections to Proj4J (through SpatialReferenceStandIn), geodetic lengths to GeographicLib.
 */
class GeometryEngineCoreStandIn {

	private static final GeometryFactory FACTORY = new GeometryFactory();
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final int BUFFER_QUADRANT_SEGMENTS = 32;

	/** A shape as its JSON key ("x", "points", "paths" or "rings") and its parts; rings are closed. */
	private static final class Shape {
		String kind;
		final List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
		/** Counter-clockwise rings that lie in no clockwise ring: not simple. */
		boolean orphanRings;

		int dimension() {
			return kind.equals("paths") ? 1 : kind.equals("rings") ? 2 : 0;
		}

		/** Vertices of a part; the closing point of a ring is not one. */
		int vertexCount(Coordinate[] part) {
			return kind.equals("rings") ? part.length - 1 : part.length;
		}

		Geometry jts() {
			if (kind.equals("x")) {
				return parts.isEmpty() ? FACTORY.createPoint() : FACTORY.createPoint(parts.get(0)[0]);
			} else if (kind.equals("points")) {
				return FACTORY.createMultiPointFromCoords(parts.isEmpty() ? new Coordinate[0] : parts.get(0));
			} else if (kind.equals("paths")) {
				LineString[] lines = new LineString[parts.size()];
				for (int i = 0; i < lines.length; i++) {
					lines[i] = FACTORY.createLineString(parts.get(i));
				}
				return FACTORY.createMultiLineString(lines);
			}
			// Clockwise rings are outer rings; a counter-clockwise ring is a hole of the first outer ring around it.
			List<LinearRing> shells = new ArrayList<LinearRing>();
			List<List<LinearRing>> holes = new ArrayList<List<LinearRing>>();
			List<LinearRing> inner = new ArrayList<LinearRing>();
			for (Coordinate[] ring : parts) {
				if (ring.length >= 4) {
					(Orientation.isCCW(ring) ? inner : shells).add(FACTORY.createLinearRing(ring));
				}
			}
			for (int i = 0; i < shells.size(); i++) {
				holes.add(new ArrayList<LinearRing>());
			}
			for (LinearRing hole : inner) {
				int shell = 0;
				while (shell < shells.size() && !PointLocation.isInRing(hole.getCoordinateN(0), shells.get(shell).getCoordinates())) {
					shell++;
				}
				if (shell == shells.size()) {
					orphanRings = true;
					shells.add(hole);
					holes.add(new ArrayList<LinearRing>());
				} else {
					holes.get(shell).add(hole);
				}
			}
			Polygon[] polygons = new Polygon[shells.size()];
			for (int i = 0; i < polygons.length; i++) {
				polygons[i] = FACTORY.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
			}
			return polygons.length == 1 ? polygons[0] : FACTORY.createMultiPolygon(polygons);
		}
	}

	private static Shape decode(byte[] bytes) {
		try {
			com.esri.core.geometry.Geometry geometry = GeometryEngineCore.importFromEsriShape(bytes, com.esri.core.geometry.Geometry.Type.UNKNOWN);
			JsonNode json = MAPPER.readTree(GeometryEngineCore.exportToJson(null, geometry));
			Shape shape = new Shape();
			if (json.has("x")) {
				shape.kind = "x";
				if (json.get("x").isNumber()) {
					shape.parts.add(new Coordinate[] { new Coordinate(json.get("x").asDouble(), json.get("y").asDouble()) });
				}
			} else if (json.has("points")) {
				shape.kind = "points";
				shape.parts.add(coordinates(json.get("points")));
			} else {
				shape.kind = json.has("paths") ? "paths" : "rings";
				for (JsonNode part : json.get(shape.kind)) {
					Coordinate[] coordinates = coordinates(part);
					if (shape.kind.equals("rings") && coordinates.length > 0 && !coordinates[0].equals2D(coordinates[coordinates.length - 1])) {
						coordinates = Arrays.copyOf(coordinates, coordinates.length + 1);
						coordinates[coordinates.length - 1] = coordinates[0].copy();
					}
					shape.parts.add(coordinates);
				}
			}
			return shape;
		} catch (IOException ex) {
			throw new GeometryException(ex.getMessage());
		}
	}

	private static Coordinate[] coordinates(JsonNode points) {
		Coordinate[] coordinates = new Coordinate[points.size()];
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = new Coordinate(points.get(i).get(0).asDouble(), points.get(i).get(1).asDouble());
		}
		return coordinates;
	}

	private static byte[] encode(Shape shape) {
		ObjectNode json = MAPPER.createObjectNode();
		if (shape.kind.equals("x")) {
			if (shape.parts.isEmpty()) {
				json.putNull("x");
			} else {
				json.put("x", shape.parts.get(0)[0].x);
				json.put("y", shape.parts.get(0)[0].y);
			}
		} else {
			ArrayNode parts = json.putArray(shape.kind);
			for (Coordinate[] part : shape.parts) {
				ArrayNode points = shape.kind.equals("points") ? parts : parts.addArray();
				for (Coordinate c : part) {
					ArrayNode point = points.addArray();
					point.add(c.x);
					point.add(c.y);
				}
			}
		}
		try {
			JsonParser parser = MAPPER.getJsonFactory().createJsonParser(json.toString());
			parser.nextToken();
			return GeometryEngineCore.exportToEsriShape(GeometryEngineCore.importFromJson(parser).getGeometry());
		} catch (IOException ex) {
			throw new GeometryException(ex.getMessage());
		}
	}

	/** Writes the parts of a JTS result that have the dimension of the given kind. */
	private static byte[] encode(Geometry geometry, String kind) {
		Shape shape = new Shape();
		shape.kind = kind;
		if (shape.dimension() == 0) {
			List<Coordinate> points = new ArrayList<Coordinate>();
			for (Object point : PointExtracter.getPoints(geometry)) {
				if (!((Geometry) point).isEmpty()) {
					points.add(((Geometry) point).getCoordinate());
				}
			}
			if (points.size() > 1 || kind.equals("points")) {
				shape.kind = "points";
				shape.parts.add(points.toArray(new Coordinate[0]));
			} else if (points.size() == 1) {
				shape.parts.add(points.toArray(new Coordinate[0]));
			}
		} else if (shape.dimension() == 1) {
			for (Object line : LineStringExtracter.getLines(geometry)) {
				shape.parts.add(((Geometry) line).getCoordinates());
			}
		} else {
			for (Object polygon : PolygonExtracter.getPolygons(geometry)) {
				// normalized: outer rings clockwise, holes counter-clockwise
				Polygon p = (Polygon) ((Geometry) polygon).norm();
				shape.parts.add(p.getExteriorRing().getCoordinates());
				for (int i = 0; i < p.getNumInteriorRing(); i++) {
					shape.parts.add(p.getInteriorRingN(i).getCoordinates());
				}
			}
		}
		return encode(shape);
	}

	private static byte[] intersect(Shape a, Shape b) {
		return encode(a.jts().intersection(b.jts()), a.dimension() <= b.dimension() ? a.kind : b.kind);
	}

	static double[] nativeProjectPoint(Class<?> c, double x, double y, int fromWkid, String fromWkt, int toWkid, String toWkt) {
		CoordinateTransform transform = SpatialReferenceStandIn.transform(fromWkid, fromWkt, toWkid, toWkt);
		return transform == null ? null : SpatialReferenceStandIn.project(transform, x, y);
	}

	/** The extent of a grid of points over the envelope, projected. */
	static double[] nativeProjectEnvelope(Class<?> c, double xMin, double yMin, double xMax, double yMax, int fromWkid,
			String fromWkt, int toWkid, String toWkt) {
		CoordinateTransform transform = SpatialReferenceStandIn.transform(fromWkid, fromWkt, toWkid, toWkt);
		if (transform == null) {
			return null;
		}
		double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i <= 10; i++) {
			for (int j = 0; j <= 10; j++) {
				double[] p = SpatialReferenceStandIn.project(transform, xMin + (xMax - xMin) * i / 10, yMin + (yMax - yMin) * j / 10);
				box = new double[] { Math.min(box[0], p[0]), Math.min(box[1], p[1]), Math.max(box[2], p[0]), Math.max(box[3], p[1]) };
			}
		}
		return box;
	}

	static byte[] nativeProject(Class<?> c, byte[] shape, int fromWkid, String fromWkt, int toWkid, String toWkt) {
		CoordinateTransform transform = SpatialReferenceStandIn.transform(fromWkid, fromWkt, toWkid, toWkt);
		if (transform == null) {
			return null;
		}
		Shape s = decode(shape);
		for (Coordinate[] part : s.parts) {
			for (Coordinate p : part) {
				double[] xy = SpatialReferenceStandIn.project(transform, p.x, p.y);
				p.setX(xy[0]);
				p.setY(xy[1]);
			}
		}
		return encode(s);
	}

	static byte[] nativeUnion(Class<?> c, byte[][] shapes, int wkid, String wkt) {
		List<Geometry> geometries = new ArrayList<Geometry>();
		Shape highest = null;
		for (byte[] shape : shapes) {
			if (shape != null) {
				Shape s = decode(shape);
				geometries.add(s.jts());
				highest = highest == null || s.dimension() > highest.dimension() ? s : highest;
			}
		}
		return highest == null ? null : encode(UnaryUnionOp.union(geometries), highest.kind);
	}

	static byte[] nativeDifference(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		Shape s = decode(shape1);
		return encode(s.jts().difference(decode(shape2).jts()), s.kind);
	}

	static boolean nativeEquals(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return decode(shape1).jts().equalsTopo(decode(shape2).jts());
	}

	static byte[][] nativeIntersection(Class<?> c, byte[][] shapes, byte[] shape, int wkid, String wkt) {
		Shape other = decode(shape);
		byte[][] intersected = new byte[shapes.length][];
		for (int i = 0; i < shapes.length; i++) {
			intersected[i] = shapes[i] == null ? null : intersect(decode(shapes[i]), other);
		}
		return intersected;
	}

	static byte[] nativeIntersection(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return intersect(decode(shape1), decode(shape2));
	}

	static boolean nativeWithin(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return decode(shape1).jts().within(decode(shape2).jts());
	}

	static boolean nativeContains(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return decode(shape1).jts().contains(decode(shape2).jts());
	}

	static boolean nativeCrosses(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return decode(shape1).jts().crosses(decode(shape2).jts());
	}

	static boolean nativeTouches(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return decode(shape1).jts().touches(decode(shape2).jts());
	}

	static double nativeDistance(Class<?> c, byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return decode(shape1).jts().distance(decode(shape2).jts());
	}

	static byte[] nativeClip(Class<?> c, byte[] shape, double left, double bottom, double right, double top, int wkid, String wkt) {
		Shape s = decode(shape);
		Geometry box = FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(left, right, bottom, top));
		return encode(s.jts().intersection(box), s.kind);
	}

	/** With fewer distances than shapes, the last distance is used for the rest. */
	static byte[][] nativeBuffer(Class<?> c, byte[][] shapes, int wkid, String wkt, double[] distances, boolean unionResults) {
		List<Geometry> buffers = new ArrayList<Geometry>();
		byte[][] buffered = new byte[shapes.length][];
		for (int i = 0; i < shapes.length; i++) {
			if (shapes[i] != null) {
				Geometry buffer = decode(shapes[i]).jts().buffer(distances[Math.min(i, distances.length - 1)], BUFFER_QUADRANT_SEGMENTS);
				buffers.add(buffer);
				buffered[i] = encode(buffer, "rings");
			}
		}
		if (!unionResults) {
			return buffered;
		}
		return buffers.isEmpty() ? new byte[0][] : new byte[][] { encode(UnaryUnionOp.union(buffers), "rings") };
	}

	static byte[] nativeBuffer(Class<?> c, byte[] shape, int wkid, String wkt, double distance) {
		return encode(decode(shape).jts().buffer(distance, BUFFER_QUADRANT_SEGMENTS), "rings");
	}

	/** {x, y, index of the segment's start vertex, distance (NaN unless asked for)}, or null for an empty shape. */
	static double[] nativeGetNearestCoordinate(Class<?> c, byte[] shape, double x, double y, boolean calcDistance) {
		Shape s = decode(shape);
		Coordinate point = new Coordinate(x, y);
		double[] nearest = null;
		int offset = 0;
		for (Coordinate[] part : s.parts) {
			for (int i = 0; i < part.length; i++) {
				Coordinate q = i + 1 < part.length ? new LineSegment(part[i], part[i + 1]).closestPoint(point) : part[i];
				if (nearest == null || q.distance(point) < nearest[3]) {
					nearest = new double[] { q.x, q.y, offset + i, q.distance(point) };
				}
			}
			offset += s.vertexCount(part);
		}
		if (nearest != null && !calcDistance) {
			nearest[3] = Double.NaN;
		}
		return nearest;
	}

	/** {x, y, vertex index, distance} of every vertex, nearest first. */
	private static List<double[]> vertices(byte[] shape, double x, double y) {
		Shape s = decode(shape);
		List<double[]> vertices = new ArrayList<double[]>();
		for (Coordinate[] part : s.parts) {
			for (int i = 0; i < s.vertexCount(part); i++) {
				vertices.add(new double[] { part[i].x, part[i].y, vertices.size(), Math.hypot(part[i].x - x, part[i].y - y) });
			}
		}
		vertices.sort(Comparator.comparingDouble(v -> v[3]));
		return vertices;
	}

	static double[] nativeGetNearestVertex(Class<?> c, byte[] shape, double x, double y) {
		List<double[]> vertices = vertices(shape, x, y);
		return vertices.isEmpty() ? null : vertices.get(0);
	}

	static double[][] nativeGetNearestVertices(Class<?> c, byte[] shape, double x, double y, double radius, int maxCount) {
		return vertices(shape, x, y).stream().filter(v -> v[3] <= radius).limit(maxCount).toArray(double[][]::new);
	}

	static byte[] nativeSimplify(Class<?> c, byte[] shape, int wkid, String wkt) {
		Shape s = decode(shape);
		return encode(GeometryFixer.fix(s.jts()), s.kind);
	}

	static boolean nativeIsSimpleAsFeature(Class<?> c, byte[] shape, int wkid, String wkt) {
		Shape s = decode(shape);
		return s.jts().isValid() && !s.orphanRings;
	}

	/** The length on the ellipsoid of the spatial reference's geographic system, in metres. */
	static double nativeGeodeticLength(Class<?> c, byte[] shape, int wkid, String wkt, int unit) {
		int id = SpatialReferenceStandIn.wkid(wkid, wkt);
		CoordinateTransform toGeographic = SpatialReferenceStandIn.transform(id, null, SpatialReferenceStandIn.nativeGetGCS(null, id), null);
		if (toGeographic == null) {
			throw new GeometryException("A geodetic length needs a known spatial reference");
		}
		Ellipsoid e = toGeographic.getTargetCRS().getDatum().getEllipsoid();
		Geodesic geodesic = new Geodesic(e.getA(), (e.getA() - e.getB()) / e.getA());
		Shape s = decode(shape);
		double length = 0;
		for (Coordinate[] part : s.dimension() > 0 ? s.parts : new ArrayList<Coordinate[]>()) {
			for (int i = 0; i + 1 < part.length; i++) {
				double[] a = SpatialReferenceStandIn.project(toGeographic, part[i].x, part[i].y);
				double[] b = SpatialReferenceStandIn.project(toGeographic, part[i + 1].x, part[i + 1].y);
				length += geodesic.Inverse(a[1], a[0], b[1], b[0]).s12;
			}
		}
		return length;
	}
}
