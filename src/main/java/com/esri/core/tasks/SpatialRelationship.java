package com.esri.core.tasks;

/**
 * The spatial relationship between the features and the geometry of a spatial filter.
 */
public enum SpatialRelationship {

	/**
	 * The feature intersects the geometry.
	 */
	INTERSECTS("esriSpatialRelIntersects"),

	/**
	 * The feature contains the geometry.
	 */
	CONTAINS("esriSpatialRelContains"),

	/**
	 * The feature crosses the geometry.
	 */
	CROSSES("esriSpatialRelCrosses"),

	/**
	 * The envelope of the feature intersects the envelope of the geometry.
	 */
	ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),

	/**
	 * The feature overlaps the geometry.
	 */
	OVERLAPS("esriSpatialRelOverlaps"),

	/**
	 * The feature touches the geometry.
	 */
	TOUCHES("esriSpatialRelTouches"),

	/**
	 * The feature is within the geometry.
	 */
	WITHIN("esriSpatialRelWithin");

	private final String value;

	private SpatialRelationship(String value) {
		this.value = value;
	}

	/**
	 * @return the value sent to the service, e.g. "esriSpatialRelIntersects".
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the value sent to the service.
	 */
	@Override
	public String toString() {
		return value;
	}
}
