package com.esri.core.geometry;

/**
 * A pair of plane coordinates used by the internal search structures.
 */
final class Point2D {
	public double x;
	public double y;

	void setCoords(Point2D other) {
		x = other.x;
		y = other.y;
	}

	static double distance(Point2D p1, Point2D p2) {
		return Math.hypot(p1.x - p2.x, p1.y - p2.y);
	}
}
