/*
 * Builds a JSON string with a Jackson generator over a StringWriter: one object whose fields
 * depend on the geometry type, then an optional spatialReference object. Polygon rings pass
 * through exportedPath, so each ring is written with its start point repeated at the end. An
 * IOException is rethrown as GeometryException.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Writes a geometry in the JSON form of REST services (see
 * OperatorImportFromJson); polygon rings end with their start point, NaN
 * coordinates are written as null.
 */
class OperatorExportToJson extends Operator {
	/**
	 * One factory is shared by every call; each call makes its own writer and generator.
	 */
	private static final JsonFactory factory = new JsonFactory();

	String execute(SpatialReference sr, Geometry geometry) {
		try {
			StringWriter writer = new StringWriter();
			JsonGenerator g = factory.createJsonGenerator(writer);
			g.writeStartObject();
			switch (geometry.getType()) {
			case POINT:
				Point point = (Point) geometry;
				writeDouble(g, "x", point.getX());
				writeDouble(g, "y", point.getY());
				// z is left out when absent, while a NaN x or y is written as null.
				if (!Double.isNaN(point.getZ()))
					writeDouble(g, "z", point.getZ());
				break;
			case ENVELOPE:
				Envelope envelope = (Envelope) geometry;
				writeDouble(g, "xmin", envelope.getXMin());
				writeDouble(g, "ymin", envelope.getYMin());
				writeDouble(g, "xmax", envelope.getXMax());
				writeDouble(g, "ymax", envelope.getYMax());
				break;
			case MULTIPOINT:
				g.writeFieldName("points");
				writePath(g, ((MultiPoint) geometry).points);
				break;
			case POLYLINE:
			case POLYGON:
				MultiPath multiPath = (MultiPath) geometry;
				// Polygons use the key rings and polylines paths; each path is an array of [x, y]
				// pairs.
				g.writeArrayFieldStart(geometry.getType() == Geometry.Type.POLYGON ? "rings" : "paths");
				for (ArrayList<Point> path : multiPath.paths)
					writePath(g, multiPath.exportedPath(path));
				g.writeEndArray();
				break;
			default:
				throw new GeometryException("Cannot write a geometry of type " + geometry.getType());
			}
			if (sr != null) {
				g.writeObjectFieldStart("spatialReference");
				// A positive wkid wins over the wkt text; with neither, the spatialReference
				// object is written empty.
				if (sr.getID() > 0)
					g.writeNumberField("wkid", sr.getID());
				else if (sr.getText() != null)
					g.writeStringField("wkt", sr.getText());
				g.writeEndObject();
			}
			g.writeEndObject();
			// Closing flushes the generator, so the writer holds the full text only after this.
			g.close();
			return writer.toString();
		} catch (IOException e) {
			throw new GeometryException(e.getMessage());
		}
	}

	private static void writeDouble(JsonGenerator g, String name, double value) throws IOException {
		g.writeFieldName(name);
		if (Double.isNaN(value))
			g.writeNull();
		else
			g.writeNumber(value);
	}

	private static void writePath(JsonGenerator g, List<Point> points) throws IOException {
		g.writeStartArray();
		for (Point point : points) {
			g.writeStartArray();
			// Only x and y are written for each point; z is never part of a path here.
			if (Double.isNaN(point.getX())) g.writeNull(); else g.writeNumber(point.getX());
			if (Double.isNaN(point.getY())) g.writeNull(); else g.writeNumber(point.getY());
			g.writeEndArray();
		}
		g.writeEndArray();
	}
}
