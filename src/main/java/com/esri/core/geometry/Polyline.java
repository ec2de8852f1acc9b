package com.esri.core.geometry;

/**
 * A line made of one or more paths.
 */
public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.POLYLINE;
	}
}
