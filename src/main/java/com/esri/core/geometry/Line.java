/*
 * Straight segment type; getType reports LINE and nothing else is overridden.
 */
package com.esri.core.geometry;

/**
 * A straight segment.
 */
final class Line extends Segment {
	@Override
	Geometry.Type getType() {
		return Geometry.Type.LINE;
	}
}
