package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of polylines and polygons: a list of paths, each a list of
 * points. A path begins with startPath and grows with lineTo.
 */
public abstract class MultiPath extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<ArrayList<Point>> paths = new ArrayList<ArrayList<Point>>();

	/**
	 * Begins a new path at the given coordinates.
	 */
	public void startPath(double x, double y) {
		startPath(new Point(x, y));
	}

	/**
	 * Begins a new path at the given point.
	 */
	public void startPath(Point point) {
		paths.add(new ArrayList<Point>());
		lineTo(point);
	}

	/**
	 * Adds the given coordinates to the current path.
	 */
	public void lineTo(double x, double y) {
		lineTo(new Point(x, y));
	}

	/**
	 * Adds a copy of the given point to the current path.
	 * 
	 * @throws GeometryException
	 *             if no path has been started.
	 */
	public void lineTo(Point point) {
		if (paths.isEmpty())
			throw new GeometryException("startPath must be called before lineTo");
		paths.get(paths.size() - 1).add(new Point(point.getX(), point.getY()));
	}

	/**
	 * Returns the path as JSON and shapes write it out.
	 */
	List<Point> exportedPath(ArrayList<Point> path) {
		return path;
	}

	@Override
	public boolean isEmpty() {
		return paths.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		for (ArrayList<Point> path : paths)
			for (Point point : path)
				envelope.merge(point.getX(), point.getY());
	}
}
