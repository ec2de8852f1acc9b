package com.esri.core.tasks.ags.na;

/**
 * The kind of a string in a route direction.
 */
public enum DirectionsStringType {
	/**
	 * General text.
	 */
	GENERAL("esriDSTGeneral"),

	/**
	 * The departure.
	 */
	DEPART("esriDSTDepart"),

	/**
	 * The arrival.
	 */
	ARRIVE("esriDSTArrive"),

	/**
	 * The length.
	 */
	LENGTH("esriDSTLength"),

	/**
	 * The time.
	 */
	TIME("esriDSTTime"),

	/**
	 * The summary.
	 */
	SUMMARY("esriDSTSummary"),

	/**
	 * The time window.
	 */
	TIME_WINDOW("esriDSTTimeWindow"),

	/**
	 * The violation time.
	 */
	VIOLATION_TIME("esriDSTViolationTime"),

	/**
	 * The wait time.
	 */
	WAIT_TIME("esriDSTWaitTime"),

	/**
	 * The service time.
	 */
	SERVICE_TIME("esriDSTServiceTime"),

	/**
	 * The estimated arrival time.
	 */
	ESTIMATED_ARRIVAL_TIME("esriDSTEstimatedArrivalTime"),

	/**
	 * The length so far.
	 */
	CUMULATIVE_LENGTH("esriDSTCumulativeLength"),

	/**
	 * A street name.
	 */
	STREET_NAME("esriDSTStreetName"),

	/**
	 * An alternative street name.
	 */
	ALTERNATIVE_NAME("esriDSTAlternativeName"),

	/**
	 * A branch.
	 */
	BRANCH("esriDSTBranch"),

	/**
	 * A place toward which to travel.
	 */
	TOWARD("esriDSTToward"),

	/**
	 * A cross street.
	 */
	CROSS_STREET("esriDSTCrossStreet"),

	/**
	 * An exit.
	 */
	EXIT("esriDSTExit");

	private final String value;

	private DirectionsStringType(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriDSTStreetName".
	 * @return the constant, or null if the value is unknown.
	 */
	public static DirectionsStringType fromString(String value) {
		for (DirectionsStringType constant : values()) {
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
