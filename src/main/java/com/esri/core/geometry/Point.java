package com.esri.core.geometry;

/**
 * A point with x and y coordinates and an optional z. The point created with
 * no arguments is empty.
 */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;
	private double z = Double.NaN;

	/**
	 * Creates an empty point.
	 */
	public Point() {
	}

	/**
	 * Creates a point at the given coordinates.
	 */
	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns the x coordinate.
	 */
	public double getX() {
		return x;
	}

	/**
	 * Sets the x coordinate.
	 */
	public void setX(double x) {
		this.x = x;
	}

	/**
	 * Returns the y coordinate.
	 */
	public double getY() {
		return y;
	}

	/**
	 * Sets the y coordinate.
	 */
	public void setY(double y) {
		this.y = y;
	}

	/**
	 * Returns the z coordinate, NaN if the point has none.
	 */
	public double getZ() {
		return z;
	}

	void setZ(double z) {
		this.z = z;
	}

	/**
	 * Sets both coordinates.
	 */
	public void setXY(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(x, y, x, y);
	}

	/**
	 * Returns a copy of this point.
	 */
	public Geometry copy() {
		Point copy = new Point(x, y);
		copy.z = z;
		return copy;
	}

	/**
	 * Moves this point by the given transformation.
	 */
	public void applyTransformation(Transformation2D transformation) {
		x += transformation.dx;
		y += transformation.dy;
	}
}
