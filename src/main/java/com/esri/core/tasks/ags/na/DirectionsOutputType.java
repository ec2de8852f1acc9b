package com.esri.core.tasks.ags.na;

/**
 * The content of the route directions.
 */
public enum DirectionsOutputType {
	/**
	 * All directions, with events.
	 */
	COMPLETE("esriDOTComplete"),

	/**
	 * All directions, without events.
	 */
	COMPLETE_NO_EVENTS("esriDOTCompleteNoEvents"),

	/**
	 * The instructions only.
	 */
	INSTRUCTIONS_ONLY("esriDOTInstructionsOnly"),

	/**
	 * The standard directions.
	 */
	STANDARD("esriDOTStandard"),

	/**
	 * The summary only.
	 */
	SUMMARY_ONLY("esriDOTSummaryOnly");

	private final String value;

	private DirectionsOutputType(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriDOTStandard".
	 * @return the constant, or null if the value is unknown.
	 */
	public static DirectionsOutputType get(String value) {
		for (DirectionsOutputType constant : values()) {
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
