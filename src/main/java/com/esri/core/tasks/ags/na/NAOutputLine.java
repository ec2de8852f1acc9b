package com.esri.core.tasks.ags.na;

/**
 * The kind of line geometry that a network analysis returns for its routes and lines.
 */
public enum NAOutputLine {
	/**
	 * The service's default; the parameter is not sent.
	 */
	SERVER_DEFAULT(null),

	/**
	 * No line geometry.
	 */
	NONE("esriNAOutputLineNone"),

	/**
	 * Straight lines between the stops.
	 */
	STRAIGHT("esriNAOutputLineStraight"),

	/**
	 * Lines that follow the network.
	 */
	TRUE_SHAPE("esriNAOutputLineTrueShape"),

	/**
	 * Lines that follow the network, with measures.
	 */
	TRUE_SHAPE_WITH_MEASURE("esriNAOutputLineTrueShapeWithMeasure");

	private final String value;

	private NAOutputLine(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriNAOutputLineTrueShape".
	 * @return the constant, or SERVER_DEFAULT if the value is unknown.
	 */
	public static NAOutputLine get(String value) {
		for (NAOutputLine constant : values()) {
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
