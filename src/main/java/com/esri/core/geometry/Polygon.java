package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * An area bounded by one or more rings. A ring is always closed: it ends at
 * its start point without repeating it, and exports repeat the start point.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	/**
	 * Closes every ring, dropping a last point that repeats the ring's start.
	 */
	public void closeAllPaths() {
		for (ArrayList<Point> ring : paths)
			if (isClosed(ring))
				ring.remove(ring.size() - 1);
	}

	private static boolean isClosed(List<Point> ring) {
		int last = ring.size() - 1;
		return last > 0 && ring.get(0).getX() == ring.get(last).getX() && ring.get(0).getY() == ring.get(last).getY();
	}

	/**
	 * Returns the ring with its start point repeated at the end.
	 */
	@Override
	List<Point> exportedPath(ArrayList<Point> ring) {
		if (ring.isEmpty() || isClosed(ring))
			return ring;
		List<Point> closed = new ArrayList<Point>(ring);
		closed.add(ring.get(0));
		return closed;
	}

	@Override
	public Type getType() {
		return Type.POLYGON;
	}
}
