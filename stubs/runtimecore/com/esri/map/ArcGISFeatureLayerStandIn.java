package com.esri.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtils;

/**
 * Stand-in for the engine library's calls of ArcGISFeatureLayer (see
 * stubs/runtimecore/GlueGenerator.java): the queries of a feature collection on the layer's
 * graphics table. A graphic matches when its object id (the attribute named) is among the ids
 * given, if any, and its shape intersects the query shape, if any.
 */
class ArcGISFeatureLayerStandIn {

	/** The matching graphics of the layer, in the order they were added. */
	static List<EngineGraphic> matches(long layerHandle, int[] objectIds, byte[] shape, String objectIdField) {
		EngineLayer layer = Engine.layer(layerHandle);
		List<EngineGraphic> out = new ArrayList<EngineGraphic>();
		if (layer.graphics == null) {
			return out;
		}
		Geometry filter = shape == null || shape.length < 4 ? null : GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
		List<EngineGraphic> graphics;
		synchronized (layer) {
			graphics = new ArrayList<EngineGraphic>(layer.graphics.values());
		}
		for (EngineGraphic g : graphics) {
			if (objectIds != null && !contains(objectIds, objectId(g, objectIdField))) {
				continue;
			}
			if (filter != null) {
				byte[] own = g.shape();
				if (own == null || own.length < 4) {
					continue;
				}
				Geometry geometry = GeometryEngine.geometryFromEsriShape(own, Geometry.Type.UNKNOWN);
				if (geometry == null || geometry.isEmpty() || GeometryEngine.distance(geometry, filter, null) > 0) {
					continue;
				}
			}
			out.add(g);
		}
		return out;
	}

	/** The object id of a graphic; Integer.MIN_VALUE if it has none. */
	static int objectId(EngineGraphic g, String objectIdField) {
		Map<String, Object> attributes = g.attributes == null || objectIdField == null ? null : JsonUtils.parseAttributes(g.attributes);
		Object id = attributes == null ? null : attributes.get(objectIdField);
		return id instanceof Number ? ((Number) id).intValue() : Integer.MIN_VALUE;
	}

	static boolean contains(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	static int[] nativeQueryFeaturesGID(ArcGISFeatureLayer self, long layerHandle, int[] objectIds, byte[] shape, String objectIdField) {
		List<EngineGraphic> found = matches(layerHandle, objectIds, shape, objectIdField);
		int[] out = new int[found.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = found.get(i).id;
		}
		return out;
	}

	static int[] nativeQueryOIDs(ArcGISFeatureLayer self, long layerHandle, int[] objectIds, byte[] shape, String objectIdField) {
		List<EngineGraphic> found = matches(layerHandle, objectIds, shape, objectIdField);
		int[] out = new int[found.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = objectId(found.get(i), objectIdField);
		}
		return out;
	}
}
