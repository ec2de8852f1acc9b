package com.esri.map;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): the view of one
 * map. The view is a centre, a resolution (map units per pixel), a rotation (degrees, the map
 * turned counter-clockwise on screen) and the pixel size; the extent is the envelope of the
 * visible area. Until the size is known, a requested extent is kept as it is and fitted to the
 * size once it comes.
 */
class EngineMap {

	static final int GRID_LEVELS = 6;
	private static final double INCHES_PER_METER = 39.37;
	private static final double METERS_PER_DEGREE = Math.PI * 6378137 / 180;

	final long handle;
	final WeakReference<JMap> owner;
	final List<EngineLayer> layers = new CopyOnWriteArrayList<EngineLayer>();
	/** The highest spatial reference status sent to each layer (by handle) of this map. */
	final Map<Long, Integer> statusSent = new HashMap<Long, Integer>();

	int width, height, dpi;
	int wkid = -1;
	String wkt;
	boolean spatialReferenceKnown;
	private double metersPerUnit = 1;
	private double cx, cy, resolution, rotation;
	private double[] pendingExtent, maxExtent, anchor;
	/** Clamps: "min" resolution is the coarsest one allowed, "max" the finest. */
	double minResolution = Double.MAX_VALUE, maxResolution = 0;
	boolean wrapAround;

	int gridType = 1, gridLevelCount = GRID_LEVELS;
	boolean gridVisible = true, gridLabelsVisible = true;
	final int[] gridLineColors = new int[GRID_LEVELS], gridLabelColors = new int[GRID_LEVELS], gridLineWidths = new int[GRID_LEVELS];

	EngineMap(long handle, JMap owner, int width, int height, int dpi) {
		this.handle = handle;
		this.owner = new WeakReference<JMap>(owner);
		this.width = width;
		this.height = height;
		this.dpi = dpi > 0 ? dpi : 96;
		Arrays.fill(gridLineColors, 0xFF000000);
		Arrays.fill(gridLabelColors, 0xFF000000);
		Arrays.fill(gridLineWidths, 1);
	}

	synchronized boolean hasView() {
		return width > 0 && height > 0 && resolution > 0;
	}

	synchronized void setSize(int w, int h) {
		boolean fit = !hasView() && pendingExtent != null;
		width = w;
		height = h;
		if (fit) {
			setExtent(pendingExtent);
		}
	}

	synchronized void setSpatialReference(int id, String text, double[] extent) {
		wkid = id;
		wkt = text;
		spatialReferenceKnown = true;
		metersPerUnit = metersPerUnit(id, text);
		resolution = 0;
		if (extent != null) {
			setExtent(extent);
			maxExtent = extent.clone();
		}
	}

	/** The extent, or the requested one while the size is unknown; null if there is none. */
	synchronized double[] extent() {
		if (!hasView()) {
			return pendingExtent == null ? null : pendingExtent.clone();
		}
		double[] env = null;
		for (int[] corner : new int[][] { { 0, 0 }, { width, 0 }, { 0, height }, { width, height } }) {
			double[] p = toMap(corner[0], corner[1]);
			env = Engine.union(env, new double[] { p[0], p[1], p[0], p[1] });
		}
		return env;
	}

	synchronized void setExtent(double[] e) {
		if (e == null || Double.isNaN(e[0] + e[1] + e[2] + e[3])) {
			return;
		}
		cx = (e[0] + e[2]) / 2;
		cy = (e[1] + e[3]) / 2;
		double w = Math.abs(e[2] - e[0]), h = Math.abs(e[3] - e[1]);
		if (width > 0 && height > 0 && (w > 0 || h > 0)) {
			resolution = clamp(Math.max(w / width, h / height));
			pendingExtent = null;
		} else if (!hasView()) {
			pendingExtent = e.clone();
		}
	}

	synchronized double[] maxExtent() {
		return maxExtent != null ? maxExtent.clone() : extent();
	}

	synchronized void setMaxExtent(double[] e) {
		maxExtent = e.clone();
		if (!hasView() && pendingExtent == null) {
			setExtent(e);
		}
	}

	synchronized double resolution() {
		return resolution;
	}

	synchronized double rotation() {
		return rotation;
	}

	synchronized double scale() {
		return resolution * metersPerUnit * dpi * INCHES_PER_METER;
	}

	synchronized double resolutionForScale(double scale) {
		return scale / (metersPerUnit * dpi * INCHES_PER_METER);
	}

	double clamp(double r) {
		return Math.max(Math.min(r, minResolution), maxResolution);
	}

	/** Map to screen pixels: the centre to the middle, turned by the rotation, y pointing down. */
	synchronized AffineTransform transform() {
		AffineTransform t = new AffineTransform();
		t.translate(width / 2.0, height / 2.0);
		t.scale(1 / resolution, -1 / resolution);
		t.rotate(Math.toRadians(rotation));
		t.translate(-cx, -cy);
		return t;
	}

	synchronized double[] toMap(double x, double y) {
		if (!hasView()) {
			return null;
		}
		try {
			Point2D p = transform().inverseTransform(new Point2D.Double(x, y), null);
			return new double[] { p.getX(), p.getY() };
		} catch (NoninvertibleTransformException ex) {
			return null;
		}
	}

	synchronized float[] toScreen(double x, double y) {
		if (!hasView()) {
			return null;
		}
		Point2D p = transform().transform(new Point2D.Double(x, y), null);
		return new float[] { (float) p.getX(), (float) p.getY() };
	}

	/** Sets the resolution, keeping the map point under pixel x,y where it is. */
	synchronized void zoomAbout(double newResolution, double x, double y) {
		double[] fixed = toMap(x, y);
		if (fixed == null || !(newResolution > 0)) {
			return;
		}
		resolution = clamp(newResolution);
		moveTo(fixed, x, y);
	}

	/** Moves the centre so that the map point lies under pixel x,y. */
	private void moveTo(double[] mapPoint, double x, double y) {
		double[] now = toMap(x, y);
		cx += mapPoint[0] - now[0];
		cy += mapPoint[1] - now[1];
	}

	synchronized void setResolution(double r) {
		if (anchor != null) {
			float[] at = toScreen(anchor[0], anchor[1]);
			if (at != null) {
				zoomAbout(r, at[0], at[1]);
				return;
			}
		}
		zoomAbout(r, width / 2.0, height / 2.0);
	}

	synchronized void setAnchor(double x, double y) {
		anchor = new double[] { x, y };
	}

	/** Pans by a drag of dx,dy pixels: the map point under the mouse moves with it. */
	synchronized void pan(double dx, double dy) {
		double[] from = toMap(width / 2.0, height / 2.0);
		if (from != null) {
			moveTo(from, width / 2.0 + dx, height / 2.0 + dy);
		}
	}

	synchronized void panTo(double x, double y) {
		cx = x;
		cy = y;
		if (!hasView() && pendingExtent != null) {
			double w = (pendingExtent[2] - pendingExtent[0]) / 2, h = (pendingExtent[3] - pendingExtent[1]) / 2;
			pendingExtent = new double[] { x - w, y - h, x + w, y + h };
		}
	}

	/** Sets the rotation, keeping the map point under pixel x,y where it is. */
	synchronized void rotate(double degrees, double x, double y) {
		double[] fixed = toMap(x, y);
		rotation = degrees;
		if (fixed != null) {
			moveTo(fixed, x, y);
		}
	}

	/** Metres per map unit: a degree at the equator for geographic systems. */
	private static double metersPerUnit(int wkid, String wkt) {
		int code = wkid == 102100 || wkid == 102113 ? 3857 : wkid;
		if (code > 0) {
			try {
				CoordinateReferenceSystem crs = new CRSFactory().createFromName("EPSG:" + code);
				return crs.isGeographic() ? METERS_PER_DEGREE : 1 / crs.getProjection().getFromMetres();
			} catch (RuntimeException ex) {
				// not a system the projection library knows: read the text below
			}
		}
		return wkt != null && wkt.trim().startsWith("GEOGCS") ? METERS_PER_DEGREE : 1;
	}
}
