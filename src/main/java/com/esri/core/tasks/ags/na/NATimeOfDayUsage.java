package com.esri.core.tasks.ags.na;

/**
 * How the time of day of a closest facility analysis is used.
 */
public enum NATimeOfDayUsage {
	/**
	 * The time of day is when travel starts.
	 */
	START_TIME("esriNATimeOfDayUseAsStartTime"),

	/**
	 * The time of day is when travel ends.
	 */
	END_TIME("esriNATimeOfDayUseAsEndTime");

	private final String value;

	private NATimeOfDayUsage(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriNATimeOfDayUseAsStartTime".
	 * @return the constant, or null if the value is unknown.
	 */
	public static NATimeOfDayUsage get(String value) {
		for (NATimeOfDayUsage constant : values()) {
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
