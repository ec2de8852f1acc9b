package com.esri.map;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): one graphic of a
 * graphics layer. The shape is kept as given (an esri shape record) and read once, with the
 * project's own shape and JSON operators, into its parts in map coordinates.
 */
class EngineGraphic {

	static final int POINTS = 0, LINES = 1, POLYGONS = 2;

	final int id;
	String symbol, infoTemplate, attributes;
	int drawOrder;
	boolean visible = true, selected;
	private byte[] shape;
	/** The kind of the parts, and the parts as x,y,x,y...; null when there is no shape. */
	int kind;
	List<double[]> parts;

	EngineGraphic(int id) {
		this.id = id;
	}

	byte[] shape() {
		return shape;
	}

	void setShape(byte[] shape) {
		this.shape = shape;
		this.parts = null;
		if (shape == null || shape.length < 4) {
			return;
		}
		Geometry geometry = GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
		JsonNode json = geometry == null ? null : Engine.json(GeometryEngine.geometryToJson(null, geometry));
		if (json == null) {
			return;
		}
		List<double[]> read = new ArrayList<double[]>();
		if (json.has("x") && json.get("x").isNumber()) {
			kind = POINTS;
			read.add(new double[] { json.get("x").asDouble(), json.get("y").asDouble() });
		} else if (json.has("xmin") && json.get("xmin").isNumber()) {
			kind = POLYGONS;
			double x0 = json.get("xmin").asDouble(), y0 = json.get("ymin").asDouble();
			double x1 = json.get("xmax").asDouble(), y1 = json.get("ymax").asDouble();
			read.add(new double[] { x0, y0, x0, y1, x1, y1, x1, y0, x0, y0 });
		} else {
			String key = json.has("points") ? "points" : json.has("paths") ? "paths" : "rings";
			kind = key.equals("points") ? POINTS : key.equals("paths") ? LINES : POLYGONS;
			if (kind == POINTS) {
				for (JsonNode p : json.path(key)) {
					read.add(new double[] { p.get(0).asDouble(), p.get(1).asDouble() });
				}
			} else {
				for (JsonNode path : json.path(key)) {
					double[] xy = new double[path.size() * 2];
					for (int i = 0; i < path.size(); i++) {
						xy[2 * i] = path.get(i).get(0).asDouble();
						xy[2 * i + 1] = path.get(i).get(1).asDouble();
					}
					read.add(xy);
				}
			}
		}
		parts = read;
	}

	/** xmin, ymin, xmax, ymax of the shape, or null. */
	double[] envelope() {
		double[] env = null;
		if (parts != null) {
			for (double[] xy : parts) {
				for (int i = 0; i + 1 < xy.length; i += 2) {
					env = Engine.union(env, new double[] { xy[i], xy[i + 1], xy[i], xy[i + 1] });
				}
			}
		}
		return env;
	}
}
