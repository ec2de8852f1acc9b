package com.esri.core.geometry;

/**
 * An axis-aligned rectangle given by its minimum and maximum coordinates. The
 * envelope created with no arguments is empty.
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	/**
	 * Creates an empty envelope.
	 */
	public Envelope() {
	}

	/**
	 * Creates an envelope with the given bounds.
	 */
	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/**
	 * Grows this envelope to take in the given coordinates; an empty envelope
	 * becomes the point.
	 */
	void merge(double x, double y) {
		if (isEmpty())
			setCoords(x, y, x, y);
		else
			setCoords(Math.min(xmin, x), Math.min(ymin, y), Math.max(xmax, x), Math.max(ymax, y));
	}

	/**
	 * Returns the minimum x.
	 */
	public double getXMin() {
		return xmin;
	}

	/**
	 * Sets the minimum x.
	 */
	public void setXMin(double xmin) {
		this.xmin = xmin;
	}

	/**
	 * Returns the minimum y.
	 */
	public double getYMin() {
		return ymin;
	}

	/**
	 * Sets the minimum y.
	 */
	public void setYMin(double ymin) {
		this.ymin = ymin;
	}

	/**
	 * Returns the maximum x.
	 */
	public double getXMax() {
		return xmax;
	}

	/**
	 * Sets the maximum x.
	 */
	public void setXMax(double xmax) {
		this.xmax = xmax;
	}

	/**
	 * Returns the maximum y.
	 */
	public double getYMax() {
		return ymax;
	}

	/**
	 * Sets the maximum y.
	 */
	public void setYMax(double ymax) {
		this.ymax = ymax;
	}

	/**
	 * Returns the width, xmax - xmin.
	 */
	public double getWidth() {
		return xmax - xmin;
	}

	/**
	 * Returns the height, ymax - ymin.
	 */
	public double getHeight() {
		return ymax - ymin;
	}

	/**
	 * Returns the x coordinate of the center.
	 */
	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	/**
	 * Returns the center point, empty if the envelope is empty.
	 */
	public Point getCenter() {
		return isEmpty() ? new Point() : new Point(getCenterX(), (ymin + ymax) / 2);
	}

	/**
	 * Moves each side outwards by dx and dy (inwards for negative values). An
	 * envelope shrunk past its center becomes empty.
	 */
	public void inflate(double dx, double dy) {
		setCoords(xmin - dx, ymin - dy, xmax + dx, ymax + dy);
		if (xmin > xmax || ymin > ymax)
			setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	}

	/**
	 * Moves the envelope by dx and dy.
	 */
	public void offset(double dx, double dy) {
		setCoords(xmin + dx, ymin + dy, xmax + dx, ymax + dy);
	}

	/**
	 * Returns true if the point lies inside or on the border of this envelope.
	 */
	public boolean contains(Point point) {
		return point.getX() >= xmin && point.getX() <= xmax && point.getY() >= ymin && point.getY() <= ymax;
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(xmin, ymin, xmax, ymax);
	}
}
