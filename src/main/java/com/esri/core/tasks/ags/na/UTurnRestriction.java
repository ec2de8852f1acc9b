package com.esri.core.tasks.ags.na;

/**
 * Where a network analysis allows U-turns.
 */
public enum UTurnRestriction {
	/**
	 * U-turns are allowed everywhere.
	 */
	ALLOW_BACKTRACK("esriNFSBAllowBacktrack"),

	/**
	 * U-turns are allowed only at dead ends.
	 */
	AT_DEAD_ENDS_ONLY("esriNFSBAtDeadEndsOnly"),

	/**
	 * U-turns are allowed at dead ends and intersections.
	 */
	AT_DEAD_ENDS_AND_INTERSECTIONS("esriNFSBAtDeadEndsAndIntersections"),

	/**
	 * U-turns are not allowed.
	 */
	NO_BACKTRACK("esriNFSBNoBacktrack");

	private final String value;

	private UTurnRestriction(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriNFSBAllowBacktrack".
	 * @return the constant, or null if the value is unknown.
	 */
	public static UTurnRestriction get(String value) {
		for (UTurnRestriction constant : values()) {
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
