package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

import com.esri.runtime.ArcGISRuntime;

/**
 * Spatial operations on geometries, their projection, and their conversion
 * to and from JSON and ESRI shapes. It offers every operation of
 * GeometryEngineCore, some under the names below.
 */
public class GeometryEngine extends GeometryEngineCore {

	/**
	 * Makes sure the engine library that the spatial operations run in is
	 * loaded.
	 */
	public static void ensureInitialized() {
		ArcGISRuntime.initialize();
	}

	/**
	 * Projects a point given in WGS 84 longitude and latitude to the given
	 * spatial reference; see {@link GeometryEngineCore#projectPoint}.
	 */
	public static Point project(double lon, double lat, SpatialReference to) {
		return projectPoint(lon, lat, to);
	}

	/**
	 * Returns the geometry as an ESRI shape; see
	 * {@link GeometryEngineCore#exportToEsriShape}.
	 */
	public static byte[] geometryToEsriShape(Geometry geometry) {
		return exportToEsriShape(geometry);
	}

	/**
	 * Reads a geometry from an ESRI shape; see
	 * {@link GeometryEngineCore#importFromEsriShape}.
	 */
	public static Geometry geometryFromEsriShape(byte[] shape, Geometry.Type type) {
		return importFromEsriShape(shape, type);
	}

	/**
	 * Returns the geometry as REST JSON; see
	 * {@link GeometryEngineCore#exportToJson}.
	 */
	public static String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
		return exportToJson(spatialReference, geometry);
	}

	/**
	 * Reads a geometry and its spatial reference from REST JSON; see
	 * {@link GeometryEngineCore#importFromJson}.
	 */
	public static MapGeometry jsonToGeometry(JsonParser parser) {
		return importFromJson(parser);
	}

	/**
	 * Returns the coordinate of the geometry nearest to the point; see
	 * {@link GeometryEngineCore#nearestCoordinate}.
	 */
	public static Proximity2DResult getNearestCoordinate(Geometry geometry, Point point, boolean calculateDistance) {
		return nearestCoordinate(geometry, point, calculateDistance);
	}
}
