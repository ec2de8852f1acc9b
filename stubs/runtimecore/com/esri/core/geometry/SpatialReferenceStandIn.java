/*
 * Resolves a spatial reference, given as a wkid or as well-known text ending in an authority, to
 * an id through wkid(), then to a Proj4J system through crs(). crs() maps the web-mercator ids to
 * 3857 and keeps each system it builds in a static concurrent map; an id the library rejects gives
 * null and is not kept. transform() and project() join two such systems to convert points, and the
 * military-grid calls route every point through WGS 84 (4326). The other native getters read
 * units, datum, projection parameters or extents from that system, and answer an unknown id with
 * null, -1, 0, metres or 0.001.
 */
package com.esri.core.geometry;

import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mil.nga.mgrs.MGRS;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.datum.Ellipsoid;
import org.locationtech.proj4j.proj.Projection;
import org.locationtech.proj4j.units.Units;

/**
 * Stand-in for the engine library's spatial reference calls (see stubs/runtimecore/GlueGenerator.java):
 * coordinate systems come from Proj4J and its EPSG data (the web-mercator ids 102100 and 102113 as
 * EPSG:3857), military grid strings from the NGA MGRS library. Also the projection helpers of
 * GeometryEngineCoreStandIn.
 */
class SpatialReferenceStandIn {

	private static final CRSFactory FACTORY = new CRSFactory();
	private static final Map<Integer, CoordinateReferenceSystem> SYSTEMS = new ConcurrentHashMap<Integer, CoordinateReferenceSystem>();
	/** The outermost authority of a well-known text, as written by nativeGetWKT. */
	private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\[\"\\w+\",\\s*\"?(\\d+)\"?\\]\\]\\s*$");
	private static final double WEB_MERCATOR_HALF_WIDTH = 20037508.342789244;
	private static final int WGS84 = 4326;

	/** The wkid, read from the well-known text when there is none; -1 if neither names one. */
	static int wkid(int wkid, String wkt) {
		if (wkid > 0 || wkt == null) {
			return wkid;
		}
		Matcher m = AUTHORITY.matcher(wkt);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** The coordinate system of a wkid, or null if the projection library has none. */
	static CoordinateReferenceSystem crs(int wkid) {
		int code = isWebMercator(wkid) ? 3857 : wkid;
		if (code <= 0) {
			return null;
		}
		CoordinateReferenceSystem crs = SYSTEMS.get(code);
		if (crs == null) {
			try {
				crs = FACTORY.createFromName("EPSG:" + code);
				SYSTEMS.put(code, crs);
			} catch (Proj4jException ex) {
				return null;
			}
		}
		return crs;
	}

	/** The transformation between two spatial references, or null if either is unknown. */
	static CoordinateTransform transform(int fromWkid, String fromWkt, int toWkid, String toWkt) {
		CoordinateReferenceSystem from = crs(wkid(fromWkid, fromWkt));
		CoordinateReferenceSystem to = crs(wkid(toWkid, toWkt));
		return from == null || to == null ? null : new CoordinateTransformFactory().createTransform(from, to);
	}

	static double[] project(CoordinateTransform transform, double x, double y) {
		ProjCoordinate out = transform.transform(new ProjCoordinate(x, y), new ProjCoordinate());
		return new double[] { out.x, out.y };
	}

	private static boolean isWebMercator(int wkid) {
		return wkid == 102100 || wkid == 102113 || wkid == 3857;
	}

	static int nativeGetWKID(Class<?> c, String wkt) {
		return wkid(-1, wkt);
	}

	static String nativeGetWKT(Class<?> c, int wkid) {
		CoordinateReferenceSystem crs = crs(wkid);
		if (crs == null) {
			return null;
		}
		Ellipsoid e = crs.getDatum().getEllipsoid();
		String authority = String.format(",AUTHORITY[\"%s\",\"%d\"]]", wkid < 100000 ? "EPSG" : "ESRI", wkid);
		String gcs = String.format(Locale.ROOT, "GEOGCS[\"%s\",DATUM[\"%s\",SPHEROID[\"%s\",%s,%s]],PRIMEM[\"Greenwich\",0.0],"
				+ "UNIT[\"Degree\",0.0174532925199433]", crs.isGeographic() ? crs.getName() : "GCS_" + crs.getDatum().getName(),
				crs.getDatum().getName(), e.getName(), e.getA(), e.getA() == e.getB() ? 0.0 : e.getA() / (e.getA() - e.getB()));
		if (crs.isGeographic()) {
			return gcs + authority;
		}
		Projection p = crs.getProjection();
		return String.format(Locale.ROOT, "PROJCS[\"%s\",%s],PROJECTION[\"%s\"],PARAMETER[\"False_Easting\",%s],"
				+ "PARAMETER[\"False_Northing\",%s],PARAMETER[\"Central_Meridian\",%s],PARAMETER[\"Scale_Factor\",%s],"
				+ "PARAMETER[\"Latitude_Of_Origin\",%s],UNIT[\"%s\",%s]%s", crs.getName(), gcs, p.toString().replace(' ', '_'),
				p.getFalseEasting(), p.getFalseNorthing(), p.getProjectionLongitudeDegrees(), p.getScaleFactor(),
				p.getProjectionLatitudeDegrees(), LinearUnitStandIn.nativeGetName(null, nativeGetUnit(null, wkid)),
				1 / p.getFromMetres(), authority);
	}

	static int nativeGetUnit(Class<?> c, int wkid) {
		CoordinateReferenceSystem crs = crs(wkid);
		if (crs != null && crs.isGeographic()) {
			return 9102;
		}
		org.locationtech.proj4j.units.Unit unit = crs == null ? Units.METRES : crs.getProjection().getUnits();
		return unit == Units.FEET ? LinearUnit.Code.FOOT : unit == Units.US_FEET ? LinearUnit.Code.FOOT_US : LinearUnit.Code.METER;
	}

	static int nativeGetCoordinateSystemType(Class<?> c, int wkid) {
		CoordinateReferenceSystem crs = crs(wkid);
		return crs == null ? 0 : crs.isGeographic() ? 1 : 2;
	}

	static int nativeGetOldID(Class<?> c, int wkid) {
		return wkid == 3857 ? 102100 : wkid;
	}

	static int nativeGetLatestID(Class<?> c, int wkid) {
		return wkid == 102100 ? 3857 : wkid;
	}

	/** A millimetre, in the units of the spatial reference. */
	static double nativeGetTolerance(Class<?> c, int wkid, int index) {
		CoordinateReferenceSystem crs = crs(wkid);
		if (crs == null) {
			return 0.001;
		}
		if (crs.isGeographic()) {
			return Math.toDegrees(0.001 / crs.getDatum().getEllipsoid().getA());
		}
		return 0.001 * crs.getProjection().getFromMetres();
	}

	static int nativeGetGCS(Class<?> c, int wkid) {
		CoordinateReferenceSystem crs = crs(wkid);
		if (crs == null) {
			return -1;
		}
		if (crs.isGeographic()) {
			return wkid;
		}
		if (isWebMercator(wkid)) {
			return WGS84;
		}
		switch (crs.getDatum().getCode()) {
		case "WGS84":
			return WGS84;
		case "NAD83":
			return 4269;
		case "NAD27":
			return 4267;
		default:
			return -1;
		}
	}

	static double[] nativeGetPannableExtent(Class<?> c, int wkid) {
		if (isWebMercator(wkid)) {
			return new double[] { -WEB_MERCATOR_HALF_WIDTH, -WEB_MERCATOR_HALF_WIDTH, WEB_MERCATOR_HALF_WIDTH, WEB_MERCATOR_HALF_WIDTH };
		}
		CoordinateReferenceSystem crs = crs(wkid);
		return crs != null && crs.isGeographic() ? new double[] { -180, -90, 180, 90 } : null;
	}

	static String[] nativeToMilitaryGrid(Class<?> c, int eastingDigits, int northingDigits, boolean zoneDesignator,
			boolean spaces, double[][] points, int wkid) {
		CoordinateTransform toGeographic = transform(wkid, null, WGS84, null);
		String separator = spaces ? " " : "";
		String[] grid = new String[points.length];
		for (int i = 0; i < points.length; i++) {
			double[] lonLat = project(toGeographic, points[i][0], points[i][1]);
			MGRS mgrs = MGRS.from(mil.nga.grid.features.Point.degrees(lonLat[0], lonLat[1]));
			grid[i] = (zoneDesignator ? mgrs.getZone() + "" + mgrs.getBand() + separator : "") + mgrs.getColumn() + mgrs.getRow()
					+ separator + String.format("%05d", mgrs.getEasting()).substring(0, eastingDigits) + separator
					+ String.format("%05d", mgrs.getNorthing()).substring(0, northingDigits);
		}
		return grid;
	}

	static double[][] nativeFromMilitaryGrid(Class<?> c, String[] gridReferences, int mode, int wkid) {
		CoordinateTransform fromGeographic = transform(WGS84, null, wkid, null);
		double[][] points = new double[gridReferences.length][];
		for (int i = 0; i < points.length; i++) {
			try {
				mil.nga.grid.features.Point p = MGRS.parse(gridReferences[i]).toPoint();
				points[i] = project(fromGeographic, p.getLongitude(), p.getLatitude());
			} catch (ParseException ex) {
				throw new IllegalArgumentException(ex.getMessage(), ex);
			}
		}
		return points;
	}
}
