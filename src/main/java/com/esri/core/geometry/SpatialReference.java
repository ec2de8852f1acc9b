package com.esri.core.geometry;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A spatial reference defines the coordinate system of a spatial entity.
 * <p>
 * It is identified by a well known ID or described by a well known text.
 */
public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes are 0, 1 and 2. fromCode maps any other code to LOCAL rather than throwing, so an
	 * unrecognised native result reads as local.
	 */
	public enum Type {
		LOCAL(0), GEOGRAPHIC(1), PROJECTED(2);
		private int code;

		private Type(int code) {
			this.code = code;
		}

		public static Type fromCode(int code) {
			switch (code) {
			case 0:
				return Type.LOCAL;
			case 1:
				return Type.GEOGRAPHIC;
			case 2:
				return Type.PROJECTED;
			default:
				return Type.LOCAL;
			}
		}

		public static int toCode(Type type) {
			return type.code;
		}
	}

	/**
	 * -1 marks "no id". getLatestID, getOldID, getText and getPannableExtent check for it before
	 * calling native code.
	 */
	private int wkid = -1;//-1 used as null

	private String wkt = null;
	private Unit unit = null;
	private double tolerance = Double.NaN;
	private SpatialReference gcs = null;

	protected SpatialReference() {
	}

	protected SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	/**
	 * Creates a SpatialReference instance using well known id
	 */
	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	/**
	 * Creates a SpatialReference instance using a well known text.
	 */
	public static SpatialReference create(String wktext) {
		SpatialReference sp = null;
		sp = new SpatialReference(wktext);
		// The id is resolved from the text once, at creation. The text itself is kept exactly as
		// given.
		int wkid = nativeGetWKID(wktext);
		sp.wkid = wkid;

		return sp;
	}

	public SpatialReference(String wkt) {
		this.wkt = wkt;
	}

	/**
	 * Creates a local SpatialReference instance.
	 *
	 * @param u
	 * 		The linear unit to be used with this local spatial reference.
	 */
	public static SpatialReference createLocal(Unit u) {
		SpatialReference sp = new SpatialReference();
		sp.unit = u;
		return sp;
	}

	/**
	 * Creates a local SpatialReference instance.
	 */
	public static SpatialReference createLocal() {
		return new SpatialReference();
	}

	/**
	 * Creates a spatial reference instance from its json description, read
	 * from the given parser. Returns null if neither a well known id nor a
	 * well known text is given.
	 */
	public static SpatialReference fromJson(JsonParser parser) throws Exception {

		if (!JsonHelper.startObject(parser)) {
			return null;
		}

		// Starts at 0, and only a positive id is used below, so a missing, zero or negative id
		// counts as absent.
		int wkid = 0;
		String wkt = null;

		while (parser.nextToken() != (JsonToken.END_OBJECT)) {
			String key = parser.getCurrentName();
			parser.nextToken();
			// A key with a null value is ignored, so "wkid": null behaves like a missing id.
			if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
				continue;
			}

			if ("wkid".equals(key)) {
				wkid = parser.getIntValue();
			} else if ("wkt".equals(key)) {
				wkt = parser.getText();
			} else {
				// Consumes a nested object or array under an unknown key, so the loop resumes at
				// the next field name.
				parser.skipChildren();
			}
		}

		// When both an id and a text are given, the id wins.
		if (wkid > 0 ){
			try {
				return SpatialReference.create(wkid);
			}
			catch (IllegalArgumentException ex){
				if (wkt == null || wkt.length() == 0){
					throw ex;
				}
			}
		}

		if (wkt != null && wkt.length() > 0) {
			return SpatialReference.create(wkt);
		}


		return null;
	}

	/**
	 * Returns the coordinate system type of this spatial reference.
	 */
	public Type getCoordinateSystemType() {
		return Type.fromCode(nativeGetCoordinateSystemType(wkid));
	}

	/**
	 * Returns the well known ID.
	 */
	public int getID() {
		return wkid;
	}

	/**
	 * Returns the latest well known ID
	 */
	public int getLatestID() {
		return wkid == -1 ? -1 : nativeGetLatestID(wkid);
	}

	/**
	 * Returns the old well known ID
	 */
	public int getOldID() {
		return wkid == -1 ? -1 : nativeGetOldID(wkid);
	}

	/**
	 * Returns the well known string associated with the spatial reference.
	 */
	public String getText() {
		// Returns null only when there is neither a text nor an id. Otherwise the text is derived
		// from the id on first call and cached.
		if (wkt == null && wkid == -1)
			return null;

		if (wkt == null)
			wkt = nativeGetWKT(wkid);

		return wkt;
	}

	/**
	 * Returns the unit of measurement associated with this spatial reference.
	 */
	public Unit getUnit() {
		// A unit set by createLocal(Unit) is returned as is. Otherwise the unit is looked up from
		// the id once and cached.
		if (unit == null)
			unit = Unit.create(nativeGetUnit(wkid));
		return unit;
	}

	/**
	 * Converts x,y pairs of geographic coordinates to Military Grid Reference
	 * System grid reference strings.
	 *
	 * @param easting_digits
	 * 		The number of digits to be used for the easting value.
	 * @param northing_digits
	 * 		The number of digits to be used for the northing value.
	 * @param zonetype_digits
	 * 		true if zone designators should be included in results.
	 * @param space_flag
	 * 		true if spaces should separate the units of the grid reference.
	 * @param points
	 * 		The points to be converted.
	 * @return String array of grid reference strings, or null if there are
	 * 		no points.
	 */
	public String[] toMilitaryGrid(int easting_digits, int northing_digits,
								   boolean zonetype_digits, boolean space_flag, Point[] points) {
		if (points == null || points.length == 0)
			return null;

		// Each point becomes a row [x, y], in the same order as the input array.
		double[][] dpoints = new double[points.length][2];
		int i = 0;
		for (Point p : points) {
			dpoints[i][0] = p.getX();
			dpoints[i][1] = p.getY();
			i++;
		}

		return nativeToMilitaryGrid(easting_digits, northing_digits, zonetype_digits,
				space_flag, dpoints, wkid);

	}

	/**
	 * Converts grid reference strings to x,y pairs of geographic coordinates.
	 *
	 * @param gridReferences
	 * 		Array of MGRS grid reference strings.
	 * @param MGRSMode
	 * 		The conversion mode passed to the native conversion.
	 * @return The converted points, or null if there are no grid references.
	 */
	public Point[] fromMilitaryGrid(String[] gridReferences, int MGRSMode) {
		if (gridReferences == null || gridReferences.length == 0)
			return null;

		double[][] dpoints = nativeFromMilitaryGrid(gridReferences, MGRSMode, wkid);

		List<Point> result = new ArrayList<Point>();
		// Each returned row is read as x then y.
		for (double[] array : dpoints)
			result.add(new Point(array[0], array[1]));

		return result.toArray(new Point[0]);
	}

	double getToleranceFor(int index) {
		return nativeGetTolerance(wkid, index);
	}

	/**
	 * Returns the tolerance.
	 */
	public double getTolerance() {
		// NaN means "not yet computed". The first call stores the tolerance for index 0.
		if (Double.isNaN(tolerance))
			tolerance = getToleranceFor(0);

		return tolerance;
	}

	/**
	 * Returns the underlying GCS spatial reference.
	 */
	public SpatialReference getGCS() {
		// Looked up once. Later calls return the same instance.
		if (gcs == null) {
			int gcs_wkid = nativeGetGCS(wkid);
			this.gcs = new SpatialReference(gcs_wkid);
		}

		return gcs;
	}

	/**
	 * Returns the pannable extent of this spatial reference.
	 *
	 * @return The pannable extent of this spatial reference or null if it is
	 *         not defined.
	 */
	public Envelope getPannableExtent() {
		if (wkid != -1) {
			double bbox[] = nativeGetPannableExtent(wkid);
			// Any result other than exactly four values yields null.
			if ((bbox != null) && (bbox.length == 4)) {
				return new Envelope(bbox[0], bbox[1], bbox[2], bbox[3]);
			}
		}
		return null;
	}

	public boolean isWGS84() {
		return wkid == WKID_WGS84;
	}

	public boolean isAnyWebMercator() {
		return wkid == WKID_WGS84_WEB_MERCATOR || wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE || wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
	}

	public static int WKID_WGS84;
	public static int WKID_WGS84_WEB_MERCATOR;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;

	static {
		// A static initializer runs before any static or native method of this class can be
		// called, so engine initialization always comes first.
		GeometryEngine.ensureInitialized();
		WKID_WGS84 = 4326;
		WKID_WGS84_WEB_MERCATOR = 102113;
		WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
		WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 3857;
	}


	/**
	 * Java serialization writes the proxy in place of this object, so these fields are not
	 * serialized directly.
	 */
	Object writeReplace() throws ObjectStreamException {
		SpatialReferenceProxy sp_proxy = new SpatialReferenceProxy();

		sp_proxy.setReference(this);

		return sp_proxy;
	}

	static native int nativeGetWKID(String wktext);

	static native String nativeGetWKT(int wkid);

	static native int nativeGetUnit(int wkid);

	static native int nativeGetCoordinateSystemType(int wkid);

	static native int nativeGetOldID(int wkid);

	static native int nativeGetLatestID(int wkid);

	static native String[] nativeToMilitaryGrid(int easting_digits,
												int northing_digits, boolean zonetype_digits,
												boolean space_flag, double[][] points, int sref);

	static native double[][] nativeFromMilitaryGrid(
			String[] gridReferences, int MGRSMode, int sref);

	static native double nativeGetTolerance(int wkid, int i);

	static native int nativeGetGCS(int wkid);

	static native double[] nativeGetPannableExtent(int wkid);


}
