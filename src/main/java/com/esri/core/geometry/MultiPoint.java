/*
 * Holds points in a list that the importers fill directly; the geometry counts as empty exactly
 * when the list is.
 */
package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * An ordered collection of points.
 */
public class MultiPoint extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<Point> points = new ArrayList<Point>();

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		// NaN bounds make merge treat the first point as the whole box; with no points the
		// envelope stays empty.
		envelope.setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		for (Point point : points)
			envelope.merge(point.getX(), point.getY());
	}
}
