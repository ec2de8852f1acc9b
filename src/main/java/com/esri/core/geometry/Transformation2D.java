package com.esri.core.geometry;

/**
 * A transformation of the plane; it starts as the identity and is built up
 * by shifts.
 */
public class Transformation2D {
	double dx;
	double dy;

	/**
	 * Adds a shift by dx and dy.
	 */
	public void shift(double dx, double dy) {
		this.dx += dx;
		this.dy += dy;
	}
}
