package com.esri.core.internal.value;

import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.SpatialRelationship;

/**
 * A geometry and the spatial relationship that features must have with it.
 */
public class SpatialFilter {
	private final Geometry geometry;

	private final SpatialRelationship spatialRelationship;

	/**
	 * Creates a spatial filter.
	 * 
	 * @param geometry
	 *            the filter geometry.
	 * @param spatialRelationship
	 *            the relationship of the features to the geometry.
	 */
	public SpatialFilter(Geometry geometry, SpatialRelationship spatialRelationship) {
		this.geometry = geometry;
		this.spatialRelationship = spatialRelationship;
	}

	/**
	 * @return the filter geometry.
	 */
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * @return the relationship of the features to the geometry.
	 */
	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}
}
