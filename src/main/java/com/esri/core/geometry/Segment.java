package com.esri.core.geometry;

/**
 * A piece of a path between a start and an end point.
 */
abstract class Segment {
	final Point2D start = new Point2D();
	final Point2D end = new Point2D();

	abstract Geometry.Type getType();

	Point2D getStartXY() {
		Point2D p = new Point2D();
		p.setCoords(start);
		return p;
	}

	Point2D getEndXY() {
		Point2D p = new Point2D();
		p.setCoords(end);
		return p;
	}

	void queryEnvelope2D(Envelope2D envelope) {
		envelope.setCoords(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x), Math.max(start.y, end.y));
	}
}
