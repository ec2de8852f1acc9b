package com.esri.core.tasks.ags.na;

/**
 * Whether travel goes from the facilities or to them.
 */
public enum NATravelDirection {
	/**
	 * Travel goes away from the facilities.
	 */
	FROM_FACILITY("esriNATravelDirectionFromFacility"),

	/**
	 * Travel goes toward the facilities.
	 */
	TO_FACILITY("esriNATravelDirectionToFacility");

	private final String value;

	private NATravelDirection(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriNATravelDirectionToFacility".
	 * @return the constant, or null if the value is unknown.
	 */
	public static NATravelDirection get(String value) {
		for (NATravelDirection constant : values()) {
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
