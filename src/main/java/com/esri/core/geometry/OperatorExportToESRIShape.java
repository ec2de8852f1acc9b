package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a geometry as the body of a shapefile record, little-endian: shape
 * type 1 (point: x, y), 8 (multipoint: box, count, points), 3 or 5 (polyline
 * or polygon: box, part count, point count, part starts, points). An envelope
 * is written as a polygon, polygon rings end with their start point.
 */
class OperatorExportToESRIShape extends Operator {

	/**
	 * Returns a buffer of exactly the shape's size.
	 */
	ByteBuffer execute(int flags, Geometry geometry) {
		if (geometry.getType() == Geometry.Type.POINT) {
			Point point = (Point) geometry;
			return allocate(20).putInt(1).putDouble(point.getX()).putDouble(point.getY());
		}
		if (geometry.getType() == Geometry.Type.MULTIPOINT) {
			List<Point> points = ((MultiPoint) geometry).points;
			ByteBuffer shape = allocate(40 + 16 * points.size()).putInt(8);
			putBox(shape, geometry).putInt(points.size());
			return putPoints(shape, points);
		}
		if (geometry.getType() == Geometry.Type.ENVELOPE) {
			Envelope envelope = (Envelope) geometry;
			Polygon polygon = new Polygon();
			if (!envelope.isEmpty()) {
				polygon.startPath(envelope.getXMin(), envelope.getYMin());
				polygon.lineTo(envelope.getXMin(), envelope.getYMax());
				polygon.lineTo(envelope.getXMax(), envelope.getYMax());
				polygon.lineTo(envelope.getXMax(), envelope.getYMin());
			}
			geometry = polygon;
		}
		if (!(geometry instanceof MultiPath))
			throw new GeometryException("Cannot write a geometry of type " + geometry.getType());
		MultiPath multiPath = (MultiPath) geometry;
		List<List<Point>> paths = new ArrayList<List<Point>>();
		int pointCount = 0;
		for (ArrayList<Point> path : multiPath.paths) {
			paths.add(multiPath.exportedPath(path));
			pointCount += paths.get(paths.size() - 1).size();
		}
		ByteBuffer shape = allocate(44 + 4 * paths.size() + 16 * pointCount);
		shape.putInt(geometry.getType() == Geometry.Type.POLYGON ? 5 : 3);
		putBox(shape, geometry).putInt(paths.size()).putInt(pointCount);
		int start = 0;
		for (List<Point> path : paths) {
			shape.putInt(start);
			start += path.size();
		}
		for (List<Point> path : paths)
			putPoints(shape, path);
		return shape;
	}

	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer putBox(ByteBuffer shape, Geometry geometry) {
		Envelope box = new Envelope();
		geometry.queryEnvelope(box);
		return shape.putDouble(box.getXMin()).putDouble(box.getYMin()).putDouble(box.getXMax()).putDouble(box.getYMax());
	}

	private static ByteBuffer putPoints(ByteBuffer shape, List<Point> points) {
		for (Point point : points)
			shape.putDouble(point.getX()).putDouble(point.getY());
		return shape;
	}
}
