package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;

/**
 * Static spatial operations (for example, Union, Difference, Clip, etc.) on
 * geometry objects. Most operations pass the geometries to native code as
 * ESRI shape buffers.
 */
class GeometryEngineCore {

	/**
	 * All operators come from this single shared factory instance.
	 */
	private static OperatorFactory operatorFactory = OperatorFactory.getInstance();
	

	/**
	 * Projects a geometry from its spatial reference to a given spatial
	 * reference.
	 * 
	 * @param geometry
	 *            The geometry to project.
	 * @param from
	 *            The spatial reference from which the geometry is projected.
	 * @param to
	 *            The spatial reference to which the geometry is projected.
	 * 
	 * @return The projected geometry, null if the projection failed, or the
	 *         input geometry if either spatial reference is null.
	 */
	public static final Geometry project(Geometry geometry,
			SpatialReference from, SpatialReference to) {
		Geometry projectedGeom_ = null;

		// A missing spatial reference on either side means no projection; the same input object is
		// returned, not a copy.
		if (from == null || to == null)
			return (geometry);

		// Points and envelopes skip the shape round trip and go through dedicated native calls
		// that take and return raw coordinates.
		if (geometry.getType().equals(Geometry.Type.POINT)) {
			Point point = (Point) geometry;
			double[] projectedPoint = nativeProjectPoint(point.getX(),
					point.getY(), from.getID(), from.getText(), to.getID(),
					to.getText());
			// A result is accepted only when exactly two values come back (x then y); any other
			// length leaves the result null, so a failed projection returns null instead of
			// throwing.
			if (projectedPoint != null && projectedPoint.length == 2) {
				projectedGeom_ = new Point(projectedPoint[0], projectedPoint[1]);
			}
		} else if (geometry.getType().equals(Geometry.Type.ENVELOPE)) {
			Envelope env = (Envelope) geometry;
			double[] projectedEnv = nativeProjectEnvelope(env.getXMin(),
					env.getYMin(), env.getXMax(), env.getYMax(), from.getID(),
					from.getText(), to.getID(), to.getText());
			// Four values are expected in the order xmin, ymin, xmax, ymax, matching the argument
			// order of nativeProjectEnvelope.
			if (projectedEnv != null && projectedEnv.length == 4) {
				projectedGeom_ = new Envelope(projectedEnv[0], projectedEnv[1],
						projectedEnv[2], projectedEnv[3]);
			}
		}

		// Point and envelope cases.
		if (geometry.getType() == Geometry.Type.POINT
				|| geometry.getType() == Geometry.Type.ENVELOPE)
			return (projectedGeom_);

		// In all other cases, go through the ESRI shape format.
		byte[] shape = exportToEsriShape(geometry);

		// Pass shape and projection info to the native object.
		byte[] projectedShape = nativeProject(shape, from.getID(),
				from.getText(), to.getID(), to.getText());

		if (projectedShape != null) {
			// Construct a new geometry object from the projected shape.
			projectedGeom_ = importFromEsriShape(projectedShape,
					geometry.getType());
		}

		return (projectedGeom_);
	}

	/**
	 * Projects a point from a WKID of 4326 (lat-lon) to a given spatial
	 * reference.
	 * 
	 * @param lon
	 *            Longitude.
	 * @param lat
	 *            Latitude.
	 * @param to
	 *            The spatial reference to which the point is projected. If it
	 *            is null, no projection is performed.
	 * 
	 * @return The projected point, or null if the projection failed.
	 */
	public static final Point projectPoint(double lon, double lat,
			SpatialReference to) {

		// With no target spatial reference the coordinates are returned unchanged as a new point.
		if (to == null) {
			// No projection is performed.
			return new Point(lon, lat);
		}

		// WKID for lon-lat.
		final int wkid = 4326;

		// String representation for the spatial reference wkt.
		final String wkt = null;

		double[] projectedPoint = nativeProjectPoint(lon, lat, wkid, wkt,
				to.getID(), to.getText());

		Point projectedGeom_ = null;
		if (projectedPoint != null && projectedPoint.length == 2) {
			projectedGeom_ = new Point(projectedPoint[0], projectedPoint[1]);
		}

		return projectedGeom_;
	}

	/**
	 * Imports from JSON language to MapGeometry.
	 * 
	 * @param pullParser
	 *            A JSON pull parser that supplies the input.
	 * 
	 * @return Returns the input as a MapGeometry object.
	 */
	public static final MapGeometry importFromJson(JsonParser pullParser) {
		// Geometry.Type.UNKNOWN lets the parser accept whatever geometry type the JSON holds.
		return ((OperatorImportFromJson) operatorFactory
				.getOperator(Operator.Type.IMPORT_MAP_GEOMETRY_FROM_JSON)).execute(
				Geometry.Type.UNKNOWN, pullParser);
	}

	/**
	 * Exports from a geometry object to JSON language.
	 * 
	 * @param WKID
	 *            Well-known id code for the spatial reference of the geometry.
	 *            Values of zero or less mean no spatial reference.
	 * @param geom
	 *            (In) Any geometry object.
	 * 
	 * @return Returns the input as a JSON string.
	 * 
	 * @deprecated Use same method with spatial reference instead of WKID.
	 */
	@Deprecated
	public static final String exportToJsonWithId(int WKID, Geometry geom) {
		// WKID values of zero or less map to no spatial reference, so the geometry is exported
		// without one.
		SpatialReference sr = WKID > 0 ? SpatialReference.create(WKID) : null;
		return (exportToJson(sr, geom));
	}

	/**
	 * Exports from a geometry object to JSON language.
	 * 
	 * @param spatialReference
	 *            Spatial reference of the geometry.
	 * @param geom
	 *            (In) Any geometry object.
	 * 
	 * @return Returns the input as a JSON string.
	 */
	public static final String exportToJson(SpatialReference spatialReference,
			Geometry geom) {
		return ((OperatorExportToJson) operatorFactory
				.getOperator(Operator.Type.EXPORT_TO_JSON)).execute(
				spatialReference, geom);
	}

	/**
	 * Imports from ESRIShape to a geometry object.
	 * 
	 * @param bytes
	 *            A buffer containing the ESRIShape as an array of bytes, in
	 *            little-endian order.
	 * @param type
	 *            The expected geometry type.
	 * @return The input as a geometry object.
	 */
	public static final Geometry importFromEsriShape(byte[] bytes,
			Geometry.Type type) {
		// The literal passed first is an import flag handed to the operator; the buffer is read as
		// little-endian to match the byte order of the shape format.
		return ((OperatorImportFromESRIShape) operatorFactory
				.getOperator(Operator.Type.IMPORT_FROM_ESRI_SHAPE)).execute(
				2,
				type,
				ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
	}

	/**
	 * Exports from a geometry object to an ESRIShape.
	 * 
	 * @param geom
	 *            The input geometry. Must not be null.
	 * 
	 * @return The input as an ESRIShape (a sequence of bytes).
	 */
	public static final byte[] exportToEsriShape(Geometry geom) {
		if (null == geom)
			throw new IllegalArgumentException();

		// The literal passed first is an export flag handed to the operator. array() returns the
		// backing array of the buffer the operator returns, so the result is only as long as that
		// buffer was allocated.
		return ((OperatorExportToESRIShape) operatorFactory
				.getOperator(Operator.Type.EXPORT_TO_ESRI_SHAPE)).execute(
				64, geom)
				.array();
	}

	/**
	 * Finds geometric union of the geometry array.
	 * 
	 * @param geometries
	 *            The input geometry array. Null elements are skipped.
	 * 
	 * @param sr
	 *            Spatial reference used to interpret input geometry. May be
	 *            null.
	 * 
	 * @return Returns the geometry which is a result of the union, or null if
	 *         no result was produced.
	 */
	public static final Geometry union(Geometry[] geometries, SpatialReference sr) {

		if (geometries == null)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		// A wkid of -1 with a null wkt is passed when there is no spatial reference; the same
		// convention is used by every operation below.
		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// Slots for null input geometries stay null in the shapes array, so the native side
		// receives an array with the same length and index positions as the input.
		byte[][] shapes = new byte[geometries.length][];
		for (int i = 0; i < geometries.length; i++) {
			if (geometries[i] != null)
				shapes[i] = exportToEsriShape(geometries[i]);
		}

		byte[] unionShape = nativeUnion(shapes, wkid, wkt);
		if (unionShape != null)
			return importFromEsriShape(unionShape, Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Finds geometric difference between the first and the second geometry.
	 * 
	 * @param geometry1
	 *            The first input geometry to the difference method.
	 * 
	 * @param geometry2
	 *            The second input geometry to the difference method.
	 * 
	 * @param sr
	 *            The spatial reference used to interpret input geometries. May
	 *            be null.
	 * 
	 * @return Returns the geometry resulting from the Difference method, or
	 *         null if no result was produced.
	 */
	public static final Geometry difference(Geometry geometry1,
			Geometry geometry2, SpatialReference sr) {

		if (null == geometry1 || null == geometry2)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[] diffShape = nativeDifference(exportToEsriShape(geometry1),
				exportToEsriShape(geometry2), wkid, wkt);
		if (diffShape != null)
			return importFromEsriShape(diffShape, Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Compares this geometry to the other geometry.
	 * 
	 * @param geometry1
	 *            The first input geometry to the IsEqual method.
	 * @param geometry2
	 *            The second input geometry to the IsEqual method.
	 * @param sr
	 *            The spatial reference used to interpret geometries. May be
	 *            null.
	 * @return Returns true if the two geometries are equal, false otherwise.
	 */
	public static final boolean isEqual(Geometry geometry1,
			Geometry geometry2, SpatialReference sr) {

		// There is no explicit null check here; a null geometry fails inside exportToEsriShape
		// with IllegalArgumentException.
		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeEquals(exportToEsriShape(geometry1),
				exportToEsriShape(geometry2), wkid, wkt);
	}

	/**
	 * Finds the intersection between the Geometry and a set of geometries.
	 * 
	 * @param geometries
	 *            is an array of geometry objects to perform the intersection
	 *            with the Geometry. Null elements are skipped.
	 * @param geometry
	 *            The geometry to intersect with each element of the set.
	 * @param sr
	 *            The spatial reference used to interpret geometry. May be
	 *            null.
	 * @return Returns array of geometries, one to one with the result of the
	 *         native intersection, with null where no result was produced, or
	 *         null if there is no result at all.
	 */
	static final Geometry[] intersectAll(Geometry[] geometries,
			Geometry geometry, SpatialReference sr) {

		if (geometries == null || geometry == null)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[][] shapes = new byte[geometries.length][];
		for (int i = 0; i < geometries.length; i++) {
			if (geometries[i] != null)
				shapes[i] = exportToEsriShape(geometries[i]);
		}

		byte[][] intersectedShapes = nativeIntersection(shapes,
				exportToEsriShape(geometry), wkid, wkt);

		Geometry[] intersected = null;
		if (intersectedShapes != null) {
			// Unlike bufferAll, null entries are kept in place, so result indices stay aligned
			// with what the native call returned.
			intersected = new Geometry[intersectedShapes.length];
			for (int i = 0; i < intersectedShapes.length; i++) {
				if (intersectedShapes[i] != null)
					intersected[i] = importFromEsriShape(intersectedShapes[i],
							Geometry.Type.UNKNOWN);
			}
		}

		return intersected;
	}

	/**
	 * Finds the intersection between this geometry and the second input
	 * geometry.
	 * 
	 * @param geom1
	 *            The first in the geometries.
	 * @param geom2
	 *            The second in the geometries.
	 * @param sr
	 *            The spatial reference used to interpret input geometries. May
	 *            be null.
	 * 
	 * @return Returns the geometry that results from the intersection of the
	 *         two input geometries, or null if no result was produced.
	 */
	public static final Geometry intersection(Geometry geom1, Geometry geom2,
			SpatialReference sr) {

		if (null == geom1 || null == geom2)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[] intersectShape = nativeIntersection(exportToEsriShape(geom1),
				exportToEsriShape(geom2), wkid, wkt);

		if (intersectShape != null)
			return importFromEsriShape(intersectShape, Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Determines if the first geometry is within the second one.
	 * 
	 * @param geom1
	 *            The first input geometry to the Within method.
	 * @param geom2
	 *            The second input geometry to the Within method.
	 * @param sr
	 *            The spatial reference used to interpret geometries. May be
	 *            null.
	 * 
	 * @return Returns true if the first input geometry is within the second
	 *         input geometry.
	 */
	public static final boolean within(Geometry geom1, Geometry geom2,
			SpatialReference sr) {

		if (null == geom1 || null == geom2)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeWithin(exportToEsriShape(geom1),
				exportToEsriShape(geom2), wkid, wkt);
	}

	/**
	 * Determines if the first geometry contains the second one.
	 * 
	 * @param geom1
	 *            The first input geometry to the Contains method (geom1 covers
	 *            geom2).
	 * @param geom2
	 *            The second input geometry to the Contains method (geom2
	 *            covered by geom1).
	 * @param sr
	 *            The spatial reference used to interpret geometries. May be
	 *            null.
	 * @return True if the first input geometry does contain the second input
	 *         geometry.
	 */
	public static final boolean contains(Geometry geom1, Geometry geom2,
			SpatialReference sr) {

		if (null == geom1 || null == geom2)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeContains(exportToEsriShape(geom1),
				exportToEsriShape(geom2), wkid, wkt);
	}

	/**
	 * Determines if the first geometry crosses the second one.
	 * 
	 * @param geometry1
	 *            The first input geometry to the Crosses method (geometry1
	 *            crosses geometry2).
	 * @param geometry2
	 *            The second input geometry to the Crosses method (geometry2
	 *            crossed by geometry1).
	 * @param sr
	 *            The spatial reference used to interpret geometries. May be
	 *            null.
	 * 
	 * @return True if the first input geometry does cross the second input
	 *         geometry.
	 */
	public static final boolean crosses(Geometry geometry1, Geometry geometry2,
			SpatialReference sr) {

		if (null == geometry1 || null == geometry2)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeCrosses(exportToEsriShape(geometry1),
				exportToEsriShape(geometry2), wkid, wkt);
	}

	/**
	 * Determines whether two geometries touch.
	 * 
	 * @param geometry1
	 *            The first input geometry to the Touches method.
	 * @param geometry2
	 *            The second input geometry to the Touches method.
	 * @param sr
	 *            The spatial reference used to interpret geometries. May be
	 *            null.
	 * 
	 * @return True if the first input geometry does touch the second input
	 *         geometry.
	 */
	public static final boolean touches(Geometry geometry1,
			Geometry geometry2, SpatialReference sr) {

		if (null == geometry1 || null == geometry2)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeTouches(exportToEsriShape(geometry1),
				exportToEsriShape(geometry2), wkid, wkt);
	}

	/**
	 * Calculates distance between the two geometries.
	 * 
	 * @param geometry1
	 *            The first input geometry to the Distance method.
	 * @param geometry2
	 *            The second input geometry to the Distance method.
	 * @param sr
	 *            The spatial reference used to interpret geometries. May be
	 *            null.
	 * 
	 * @return The distance between the two objects.
	 */
	public static final double distance(Geometry geometry1,
			Geometry geometry2, SpatialReference sr) {

		if (null == geometry1 || null == geometry2)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeDistance(exportToEsriShape(geometry1),
				exportToEsriShape(geometry2), wkid, wkt);
	}

	/**
	 * Clips the geometry by an Envelope.
	 * 
	 * @param geometry
	 *            The input geometry to the Clip method.
	 * @param envelope
	 *            The envelope to clip with.
	 * @param sr
	 *            The spatial reference used to interpret geometries. May be
	 *            null.
	 * 
	 * @return Returns the clipped geometry, the input geometry if it or the
	 *         envelope is null or the envelope is empty, or null if no result
	 *         was produced.
	 */
	public static final Geometry clip(Geometry geometry, Envelope envelope,
			SpatialReference sr) {

		// A null or empty envelope returns the input unchanged instead of clipping everything
		// away.
		if (geometry == null || envelope == null || envelope.isEmpty()) {
			return geometry;
		}

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[] clipShape = nativeClip(exportToEsriShape(geometry),
				envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
				envelope.getYMax(), wkid, wkt);

		if (clipShape != null)
			return importFromEsriShape(clipShape, Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Creates the buffer zones around the input geometries.
	 * 
	 * @param geometries
	 *            (In) The geometry objects to perform the buffer on. Null
	 *            elements are skipped.
	 * @param sr
	 *            (In) The spatial reference. If null, unit must be null too.
	 * @param distances
	 *            (In) Distance of the buffer zone around the input geometry in
	 *            given input units.
	 * @param unit
	 *            (In) Unit of the distances. If it differs from the unit of the
	 *            spatial reference, the distances are converted; both units
	 *            must be of the same unit type.
	 * @param unionResults
	 *            (In) Whether the buffers are unioned.
	 * @return Polygon array containing the result buffer polygons, or null if
	 *         no result was produced.
	 */
	public static final Polygon[] bufferAll(Geometry[] geometries,
			SpatialReference sr, double[] distances, Unit unit,
			boolean unionResults) {
		double[] distances_ = distances;
		if (sr != null) {
			Unit srUnit = sr.getUnit();

			// Conversion only happens when both a unit and a spatial reference are given and their
			// unit IDs differ; converting between unit types (for example linear to angular) is
			// rejected.
			if (unit != null && (srUnit.getID() != unit.getID())) {
				if (srUnit.getUnitType() != unit.getUnitType())
					throw new IllegalArgumentException();
				// Converted values go into a new array so the caller's distances array is not
				// modified.
				distances_ = new double[distances.length];
				Unit.convertUnits(distances, distances.length, unit, srUnit,
						distances_);
			}
		} else if (unit != null)
			throw new IllegalArgumentException();

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// Null geometries leave null slots; a null geometries array itself is not checked here and
		// fails on its length.
		byte[][] shapes = new byte[geometries.length][];
		for (int i = 0; i < geometries.length; i++) {
			if (geometries[i] != null)
				shapes[i] = exportToEsriShape(geometries[i]);
		}

		byte[][] bufferedShapes = nativeBuffer(shapes, wkid, wkt, distances_,
				unionResults);

		ArrayList<Polygon> buffered = null;
		if (bufferedShapes != null) {
			buffered = new ArrayList<Polygon>();
			for (int i = 0; i < bufferedShapes.length; i++) {
				// Null buffer results are dropped rather than kept as null entries, so the
				// returned array can be shorter than the input and its indices need not match the
				// input geometries.
				if (bufferedShapes[i] != null)
					buffered.add((Polygon) importFromEsriShape(
							bufferedShapes[i], Geometry.Type.POLYGON));
			}
		}

		// An empty array is returned when the native call succeeds with no polygons; null only
		// when the native call itself returned null.
		return buffered != null ? buffered.toArray(new Polygon[0]) : null;
	}

	/**
	 * Creates a geometry that is the buffer zone a given distance around the
	 * geometry.
	 * 
	 * @param geom
	 *            (In) The geometry object to perform the buffer on.
	 * @param sr
	 *            (In) The spatial reference. If null, unit must be null too.
	 * @param distance
	 *            (In) Distance of the buffer zone around the input geometry in
	 *            given input units.
	 * @param unit
	 *            (In) Unit of the distance. If it differs from the unit of the
	 *            spatial reference, the distance is converted; both units must
	 *            be of the same unit type.
	 * @return Polygon The Polygon created by the buffer, or null if no result
	 *         was produced.
	 */
	public static final Polygon buffer(Geometry geom, SpatialReference sr,
			double distance, Unit unit) {
		double distance_ = distance;
		if (sr != null) {
			Unit srUnit = sr.getUnit();

			if (unit != null && (srUnit.getID() != unit.getID())) {
				if (srUnit.getUnitType() != unit.getUnitType())
					throw new GeometryException(
							"The input unit and the spatial reference unit are not of the same unit type."
									+ " ie Linear vs. Angular");
				distance_ = Unit.convertUnits(distance, unit, srUnit);
			}
		} else if (unit != null)
			throw new IllegalArgumentException();

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[] buffered = nativeBuffer(exportToEsriShape(geom), wkid, wkt,
				distance_);

		return buffered != null ? (Polygon) importFromEsriShape(buffered,
				Geometry.Type.POLYGON) : null;
	}

	/**
	 * Returns the coordinate location on the geometry that is closest to the
	 * specified location.
	 * 
	 * @param geometry
	 *            The input geometry.
	 * @param point
	 *            The input location.
	 * @param calculateDistance
	 *            Whether the distance is calculated.
	 * @return Returns a representation of the closest coordinate location, or
	 *         null if no result was produced.
	 */
	public static final Proximity2DResult nearestCoordinate(Geometry geometry,
			Point point, boolean calculateDistance) {

		if (null == geometry || null == point)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		double[] res = nativeGetNearestCoordinate(exportToEsriShape(geometry),
				point.getX(), point.getY(), calculateDistance);

		Proximity2DResult proximity = null;
		// The native result is read as x, y, vertex index, distance; any other length yields null.
		if (res != null && res.length == 4) {
			proximity = new Proximity2DResult();
			proximity.m_coordinate.x = res[0];
			proximity.m_coordinate.y = res[1];
			// The vertex index travels as a double in the third slot and is truncated back to int;
			// for example 3.0 becomes vertex 3.
			proximity.m_vertexId = (int) res[2];
			proximity.m_distance = res[3];
		}

		return proximity;
	}

	/**
	 * Returns the vertex that is closest to the specified location, with its
	 * index and distance.
	 * 
	 * @param geometry
	 *            The input geometry.
	 * @param point
	 *            The input location.
	 * @return Returns a representation of the vertex of this geometry that is
	 *         closest to the given location, or null if no result was
	 *         produced.
	 */
	public static final Proximity2DResult nearestVertex(Geometry geometry,
			Point point) {

		if (null == geometry || null == point)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		double[] res = nativeGetNearestVertex(exportToEsriShape(geometry),
				point.getX(), point.getY());

		Proximity2DResult proximity = null;
		if (res != null && res.length == 4) {
			proximity = new Proximity2DResult();
			proximity.m_coordinate.x = res[0];
			proximity.m_coordinate.y = res[1];
			proximity.m_vertexId = (int) res[2];
			proximity.m_distance = res[3];
		}

		return proximity;
	}

	/**
	 * Returns the vertices that are closest to the specified location, with
	 * their indices and distances.
	 * 
	 * @param geometry
	 *            The input geometry.
	 * @param point
	 *            Point from which to expand.
	 * @param radius
	 *            Expansion distance from the given location that specifies
	 *            which vertices to find relative to the given point.
	 * @param maxVertexCount
	 *            Maximum number of vertices that should be returned.
	 * 
	 * @return Returns a representation of the found vertices, or null if no
	 *         result was produced.
	 */
	public static final Proximity2DResult[] nearestVertices(Geometry geometry,
			Point point, double radius, int maxVertexCount) {

		if (null == geometry || null == point)
			throw new IllegalArgumentException(
					"Input geometries can't be null.");

		double[][] res = nativeGetNearestVertices(
				exportToEsriShape(geometry), point.getX(), point.getY(),
				radius, maxVertexCount);

		Proximity2DResult[] proximities = null;
		if (res != null) {
			// The result array has one entry per native row; a row of the wrong shape becomes a
			// null entry instead of being skipped.
			proximities = new Proximity2DResult[res.length];
			int index = 0;
			for (double[] p : res) {
				Proximity2DResult proximity_ = null;
				if (p != null && p.length == 4) {
					proximity_ = new Proximity2DResult();
					proximity_.m_coordinate.x = p[0];
					proximity_.m_coordinate.y = p[1];
					proximity_.m_vertexId = (int) p[2];
					proximity_.m_distance = p[3];
				}
				proximities[index++] = proximity_;
			}
		}

		return proximities;
	}

	/**
	 * Returns simplified copy of the geometry.
	 * 
	 * @param geometry
	 *            The input geometry.
	 * @param sr
	 *            The spatial reference. May be null.
	 * @return simple copy of the geometry, or null if no result was produced.
	 */
	public static final Geometry simplify(Geometry geometry, SpatialReference sr) {

		// Null geometry is not checked here either; exportToEsriShape rejects it.
		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[] simplifiedShape = nativeSimplify(exportToEsriShape(geometry),
				wkid, wkt);

		return simplifiedShape != null ? importFromEsriShape(simplifiedShape,
				Geometry.Type.UNKNOWN) : null;

	}

	/**
	 * Tests if Geometry is simple 2D geometry.
	 *  
	 * @param geometry An input geometry. Must not be null.
	 * @param sr The spatial reference. May be null.
	 * @return true if geometry is simple.
	 */

	static boolean isSimpleAsFeature(Geometry geometry, SpatialReference sr) {
		if (null == geometry)
			throw new IllegalArgumentException(
					"Input geometry can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeIsSimpleAsFeature(exportToEsriShape(geometry),
				wkid, wkt);

	}
	
	/**
	 * Computes geodetic length of the geometry
	 * 
	 * @param geometry
	 *            The input geometry.
	 * @param sr
	 * 				Geometry spatial reference. May be null.
	 * @param unit
	 * 			The output linear unit. May be null, then meters are used.
	 * @return geodetic length of the geometry
	 */
	public static final double geodeticLength(Geometry geometry,
			SpatialReference sr, LinearUnit unit) {
		
		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// The trailing 0 is passed as the native unit argument and the result is treated as
		// meters; conversion to the requested unit happens on the Java side.
		double meters = nativeGeodeticLength(exportToEsriShape(geometry),
				wkid, wkt, 0);
		// With no unit given the value is returned in meters.
		return unit != null ? unit.convertFromMeters(meters) : meters;

	}

	
	/**
	 * All native methods take ESRI shape bytes as produced by exportToEsriShape and return null
	 * (or an unexpected length) to signal failure; every caller checks for that before building a
	 * result.
	 */
	static native double[] nativeProjectPoint(double from_x, double from_y,
			int from_wkid, String from_wkt, int to_wkid, String to_wkt);

	static native double[] nativeProjectEnvelope(double xMin, double yMin,
			double xMax, double yMax, int wkid_from, String wkt_from,
			int wkid_to, String wkt_to);

	static native byte[] nativeProject(byte[] in_shape, int wkid_from,
			String wkt_from, int wkid_to, String wkt_to);

	static native byte[] nativeUnion(byte[][] shapesin, int wkid, String wkt);

	static native byte[] nativeDifference(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native boolean nativeEquals(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native byte[][] nativeIntersection(byte[][] shapesin,
			byte[] shapein, int wkid, String wkt);

	static native byte[] nativeIntersection(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native boolean nativeWithin(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native boolean nativeContains(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native boolean nativeCrosses(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native boolean nativeTouches(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native double nativeDistance(byte[] shapein1, byte[] shapein2,
			int wkid, String wkt);

	static native byte[] nativeClip(byte[] shapein, double left, double bottom,
			double right, double top, int wkid, String wkt);

	static native byte[][] nativeBuffer(byte[][] geometries_esri_shape,
			int wkid, String wkt, double[] distances, boolean unionResults);

	static native byte[] nativeBuffer(byte[] geometry_esri_shape, int wkid,
			String wkt, double distance);

	static native double[] nativeGetNearestCoordinate(
			byte[] geometry_esri_shape, double x, double y, boolean calcDistance);

	static native double[] nativeGetNearestVertex(byte[] geometry_esri_shape,
			double x, double y);

	static native double[][] nativeGetNearestVertices(
			byte[] geometry_esri_shape, double x, double y, double expansion,
			int maxCount);

	static native byte[] nativeSimplify(byte[] geometry_esri_shape, int wkid,
			String wkt);

	static native boolean nativeIsSimpleAsFeature(byte[] geometry_esri_shape,
			int wkid, String wkt);

	static native double nativeGeodeticLength(byte[] geometry_esri_shape,
			int wkid, String wkt, int unit);

}
