package com.esri.core.geometry;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads a geometry in the JSON form of REST services: a point (x, y, z), a
 * multipoint (points), a polyline (paths), a polygon (rings) or an envelope
 * (xmin, ymin, xmax, ymax), each with an optional spatialReference.
 */
class OperatorImportFromJson extends Operator {

	/**
	 * Reads the object the parser stands on (or, for a new parser, starts
	 * with); its keys decide the geometry type. Returns null if the parser
	 * is not at an object; the geometry is null if no key names one.
	 */
	MapGeometry execute(Geometry.Type type, JsonParser parser) {
		try {
			if (!JsonHelper.startObject(parser))
				return null;
			Geometry geometry = null;
			SpatialReference sr = null;
			Point point = new Point();
			Envelope envelope = new Envelope();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken();
				if ("spatialReference".equals(key)) {
					sr = SpatialReference.fromJson(parser);
				} else if ("x".equals(key)) {
					point.setX(readDouble(parser));
					geometry = point;
				} else if ("y".equals(key)) {
					point.setY(readDouble(parser));
				} else if ("z".equals(key)) {
					point.setZ(readDouble(parser));
				} else if ("xmin".equals(key)) {
					envelope.setXMin(readDouble(parser));
					geometry = envelope;
				} else if ("ymin".equals(key)) {
					envelope.setYMin(readDouble(parser));
				} else if ("xmax".equals(key)) {
					envelope.setXMax(readDouble(parser));
				} else if ("ymax".equals(key)) {
					envelope.setYMax(readDouble(parser));
				} else if ("points".equals(key)) {
					MultiPoint multiPoint = new MultiPoint();
					readPath(parser, multiPoint.points);
					geometry = multiPoint;
				} else if ("paths".equals(key)) {
					geometry = readPaths(parser, new Polyline());
				} else if ("rings".equals(key)) {
					Polygon polygon = new Polygon();
					readPaths(parser, polygon);
					polygon.closeAllPaths();
					geometry = polygon;
				} else {
					parser.skipChildren();
				}
			}
			return new MapGeometry(geometry, sr);
		} catch (Exception e) {
			throw new GeometryException("Invalid geometry JSON: " + e.getMessage());
		}
	}

	/**
	 * Reads a number; null gives NaN.
	 */
	private static double readDouble(JsonParser parser) throws Exception {
		return parser.getCurrentToken() == JsonToken.VALUE_NULL ? Double.NaN : parser.getValueAsDouble(Double.NaN);
	}

	private static MultiPath readPaths(JsonParser parser, MultiPath multiPath) throws Exception {
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			ArrayList<Point> path = new ArrayList<Point>();
			readPath(parser, path);
			multiPath.paths.add(path);
		}
		return multiPath;
	}

	/**
	 * Reads an array of [x, y, ...] arrays; values after y (z, m) are skipped.
	 */
	private static void readPath(JsonParser parser, ArrayList<Point> points) throws Exception {
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			parser.nextToken();
			double x = readDouble(parser);
			parser.nextToken();
			points.add(new Point(x, readDouble(parser)));
			while (parser.nextToken() != JsonToken.END_ARRAY)
				;
		}
	}
}
