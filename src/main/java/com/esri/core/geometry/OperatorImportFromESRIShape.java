package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Reads the body of a shapefile record, little-endian, in the layout that
 * OperatorExportToESRIShape writes: null (0), point (1), multipoint (8),
 * polyline (3) or polygon (5).
 */
class OperatorImportFromESRIShape extends Operator {

	/**
	 * Returns the geometry the shape holds, of the type the shape names, or
	 * null for a null shape.
	 */
	Geometry execute(int flags, Geometry.Type type, ByteBuffer shape) {
		int shapeType = shape.getInt(0);
		switch (shapeType) {
		case 0:
			return null;
		case 1:
			return new Point(shape.getDouble(4), shape.getDouble(12));
		case 8:
			MultiPoint multiPoint = new MultiPoint();
			for (int i = 0; i < shape.getInt(36); i++)
				multiPoint.points.add(readPoint(shape, 40 + 16 * i));
			return multiPoint;
		case 3:
		case 5:
			MultiPath multiPath = shapeType == 3 ? new Polyline() : new Polygon();
			int partCount = shape.getInt(36);
			int pointCount = shape.getInt(40);
			int pointsOffset = 44 + 4 * partCount;
			for (int part = 0; part < partCount; part++) {
				int end = part + 1 < partCount ? shape.getInt(48 + 4 * part) : pointCount;
				ArrayList<Point> path = new ArrayList<Point>();
				for (int i = shape.getInt(44 + 4 * part); i < end; i++)
					path.add(readPoint(shape, pointsOffset + 16 * i));
				multiPath.paths.add(path);
			}
			if (shapeType == 5)
				((Polygon) multiPath).closeAllPaths();
			return multiPath;
		default:
			throw new GeometryException("Unsupported shape type " + shapeType);
		}
	}

	private static Point readPoint(ByteBuffer shape, int offset) {
		return new Point(shape.getDouble(offset), shape.getDouble(offset + 8));
	}
}
