package com.esri.core.geometry;

/**
 * A plain rectangle used by the internal search structures.
 */
final class Envelope2D {
	public double xmin;
	public double ymin;
	public double xmax;
	public double ymax;

	void setCoords(Envelope2D other) {
		setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
	}

	void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	double getWidth() {
		return xmax - xmin;
	}

	double getHeight() {
		return ymax - ymin;
	}

	void queryCenter(Point2D center) {
		center.x = (xmin + xmax) / 2;
		center.y = (ymin + ymax) / 2;
	}

	Point2D getCenter() {
		Point2D center = new Point2D();
		queryCenter(center);
		return center;
	}

	void inflate(double dx, double dy) {
		setCoords(xmin - dx, ymin - dy, xmax + dx, ymax + dy);
	}

	boolean contains(Envelope2D other) {
		return other.xmin >= xmin && other.xmax <= xmax && other.ymin >= ymin && other.ymax <= ymax;
	}

	boolean isIntersecting(Envelope2D other) {
		return other.xmin <= xmax && other.xmax >= xmin && other.ymin <= ymax && other.ymax >= ymin;
	}

	/**
	 * Clips the segment from p1 to p2 to this rectangle (Liang-Barsky),
	 * moving the points onto the clipped part. Returns 1 if a part of the
	 * segment lies in the rectangle, 0 otherwise.
	 */
	int clipLine(Point2D p1, Point2D p2) {
		double dx = p2.x - p1.x, dy = p2.y - p1.y;
		double[] p = { -dx, dx, -dy, dy };
		double[] q = { p1.x - xmin, xmax - p1.x, p1.y - ymin, ymax - p1.y };
		double t0 = 0, t1 = 1;
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0)
					return 0;
			} else if (p[i] < 0) {
				t0 = Math.max(t0, q[i] / p[i]);
			} else {
				t1 = Math.min(t1, q[i] / p[i]);
			}
		}
		if (t0 > t1)
			return 0;
		double x0 = p1.x, y0 = p1.y;
		p1.x = x0 + t0 * dx;
		p1.y = y0 + t0 * dy;
		p2.x = x0 + t1 * dx;
		p2.y = y0 + t1 * dy;
		return 1;
	}
}
