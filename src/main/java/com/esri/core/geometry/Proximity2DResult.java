package com.esri.core.geometry;

/**
 * The result of a proximity search: the coordinate found, its vertex index
 * and its distance.
 */
public class Proximity2DResult {
	Point2D m_coordinate = new Point2D();
	int m_vertexId;
	double m_distance;

	/**
	 * Returns the coordinate found.
	 */
	public Point getCoordinate() {
		return new Point(m_coordinate.x, m_coordinate.y);
	}
}
