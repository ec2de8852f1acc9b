package com.esri.core.internal.value;

import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.SpatialRelationship;

import java.io.Serializable;

/**
 * A geometry and the spatial relationship that features must have with it.
 */
public class SpatialFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Geometry geometry;

	private SpatialRelationship spatialRelationship;

	/**
	 * @param geometry
	 *            the geometry of the filter.
	 * @param spatialRelationship
	 *            the relationship the features must have with the geometry.
	 */
	public SpatialFilter(Geometry geometry, SpatialRelationship spatialRelationship) {
		this.geometry = geometry;
		this.spatialRelationship = spatialRelationship;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
		result = prime * result
				+ ((spatialRelationship == null) ? 0 : spatialRelationship.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SpatialFilter other = (SpatialFilter) obj;
		if (geometry == null) {
			if (other.geometry != null)
				return false;
		} else if (!geometry.equals(other.geometry))
			return false;
		return spatialRelationship == other.spatialRelationship;
	}
}
