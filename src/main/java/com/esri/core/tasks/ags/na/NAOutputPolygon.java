package com.esri.core.tasks.ags.na;

/**
 * The kind of polygon geometry that a service area analysis returns.
 */
public enum NAOutputPolygon {
	/**
	 * No polygons.
	 */
	NONE("esriNAOutputPolygonNone"),

	/**
	 * Simplified polygons.
	 */
	SIMPLIFIED("esriNAOutputPolygonSimplified"),

	/**
	 * Detailed polygons.
	 */
	DETAILED("esriNAOutputPolygonDetailed");

	private final String value;

	private NAOutputPolygon(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriNAOutputPolygonDetailed".
	 * @return the constant, or null if the value is unknown.
	 */
	public static NAOutputPolygon get(String value) {
		for (NAOutputPolygon constant : values()) {
			if (constant.value != null && constant.value.equals(value)) {
				return constant;
			}
		}
		return null;
	}

	/**
	 * @return the value the service uses.
	 */
	@Override
	public String toString() {
		return value;
	}
}
