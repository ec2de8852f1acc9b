package com.esri.core.geometry;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The base class of all geometries.
 */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The geometry types.
	 */
	public enum Type {
		UNKNOWN, POINT, LINE, ENVELOPE, MULTIPOINT, POLYLINE, POLYGON
	}

	/**
	 * Returns the type of this geometry.
	 */
	public abstract Type getType();

	/**
	 * Returns true if this geometry has no coordinates.
	 */
	public abstract boolean isEmpty();

	/**
	 * Sets the given envelope to the bounding box of this geometry; an empty
	 * geometry gives an empty envelope.
	 */
	public abstract void queryEnvelope(Envelope envelope);

	/**
	 * Geometries are equal when they are of the same type and their ESRI
	 * shapes hold the same coordinates.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof Geometry && ((Geometry) other).getType() == getType()
				&& Arrays.equals(GeometryEngineCore.exportToEsriShape(this), GeometryEngineCore.exportToEsriShape((Geometry) other));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(GeometryEngineCore.exportToEsriShape(this));
	}
}
