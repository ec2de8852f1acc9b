package com.esri.core.internal.util;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * Helpers for maps that wrap around the date line, in WGS84 or Web Mercator coordinates.
 */
public class WrapAroundUtil {

	/**
	 * Largest x of the world in WGS84 (degrees of longitude).
	 */
	public static final double WGS84_MAX_X = 180;

	/**
	 * Largest x of the world in Web Mercator (meters): half the equator of the sphere used.
	 */
	public static final double WEB_MERCATOR_MAX_X = Math.PI * 6378137;

	/**
	 * Shifts the envelope in place by whole world widths so that its xmin lies within [minX, maxX).
	 * Its width is kept, so its xmax may then pass maxX. An envelope at least one world wide is set
	 * to the whole world.
	 * 
	 * @param env the envelope to normalize; it is changed in place.
	 * @param minX the smallest x of the world.
	 * @param maxX the largest x of the world.
	 * @param sr the spatial reference of the envelope; the world bounds are the ones given.
	 */
	public static void normalizeExtent(Envelope env, double minX, double maxX, SpatialReference sr) {
		double worldWidth = maxX - minX;
		if (env.getWidth() >= worldWidth) {
			env.setXMin(minX);
			env.setXMax(maxX);
			return;
		}
		double shift = -Math.floor((env.getXMin() - minX) / worldWidth) * worldWidth;
		env.offset(shift, 0);
	}

	/**
	 * Returns true if the x range passes the date line of the spatial reference, that is goes
	 * beyond the largest or smallest x of the world. Only WGS84 and Web Mercator have one.
	 * 
	 * @param xMin the smallest x of the range.
	 * @param xMax the largest x of the range.
	 * @param sr the spatial reference of the range.
	 */
	public static boolean crossesDateline(double xMin, double xMax, SpatialReference sr) {
		double maxX;
		if (sr != null && sr.isWGS84()) {
			maxX = WGS84_MAX_X;
		} else if (sr != null && sr.isAnyWebMercator()) {
			maxX = WEB_MERCATOR_MAX_X;
		} else {
			return false;
		}
		return xMin < -maxX || xMax > maxX;
	}
}
