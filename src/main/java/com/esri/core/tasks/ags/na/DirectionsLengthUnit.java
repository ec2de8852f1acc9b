package com.esri.core.tasks.ags.na;

/**
 * The unit of the lengths in route directions.
 */
public enum DirectionsLengthUnit {
	/**
	 * The service's default; the parameter is not sent.
	 */
	SERVER_DEFAULT(null),

	/**
	 * Feet.
	 */
	FEET("esriNAUFeet"),

	/**
	 * Kilometers.
	 */
	KILOMETERS("esriNAUKilometers"),

	/**
	 * Meters.
	 */
	METERS("esriNAUMeters"),

	/**
	 * Miles.
	 */
	MILES("esriNAUMiles"),

	/**
	 * Nautical miles.
	 */
	NAUTICAL_MILES("esriNAUNauticalMiles"),

	/**
	 * Yards.
	 */
	YARDS("esriNAUYards");

	private final String value;

	private DirectionsLengthUnit(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriNAUKilometers".
	 * @return the constant, or SERVER_DEFAULT if the value is unknown.
	 */
	public static DirectionsLengthUnit get(String value) {
		for (DirectionsLengthUnit constant : values()) {
			if (constant.value != null && constant.value.equals(value)) {
				return constant;
			}
		}
		return SERVER_DEFAULT;
	}

	/**
	 * @return the value the service uses.
	 */
	@Override
	public String toString() {
		return value;
	}
}
