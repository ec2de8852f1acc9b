package com.esri.core.tasks.ags.na;

/**
 * The maneuver at the start of a route direction.
 */
public enum RoutingManeuver {
	/**
	 * An unknown maneuver.
	 */
	UNKNOWN("esriDMTUnknown"),

	/**
	 * Arrive at a stop.
	 */
	STOP("esriDMTStop"),

	/**
	 * Go straight on.
	 */
	STRAIGHT("esriDMTStraight"),

	/**
	 * Bear left.
	 */
	BEAR_LEFT("esriDMTBearLeft"),

	/**
	 * Bear right.
	 */
	BEAR_RIGHT("esriDMTBearRight"),

	/**
	 * Turn left.
	 */
	TURN_LEFT("esriDMTTurnLeft"),

	/**
	 * Turn right.
	 */
	TURN_RIGHT("esriDMTTurnRight"),

	/**
	 * Make a sharp left.
	 */
	SHARP_LEFT("esriDMTSharpLeft"),

	/**
	 * Make a sharp right.
	 */
	SHARP_RIGHT("esriDMTSharpRight"),

	/**
	 * Make a U-turn.
	 */
	U_TURN("esriDMTUTurn"),

	/**
	 * Take a ferry.
	 */
	FERRY("esriDMTFerry"),

	/**
	 * Enter a roundabout.
	 */
	ROUNDABOUT("esriDMTRoundabout"),

	/**
	 * Merge onto a highway.
	 */
	HIGHWAY_MERGE("esriDMTHighwayMerge"),

	/**
	 * Leave a highway.
	 */
	HIGHWAY_EXIT("esriDMTHighwayExit"),

	/**
	 * Change highways.
	 */
	HIGHWAY_CHANGE("esriDMTHighwayChange"),

	/**
	 * Keep to the center at a fork.
	 */
	FORK_CENTER("esriDMTForkCenter"),

	/**
	 * Keep left at a fork.
	 */
	FORK_LEFT("esriDMTForkLeft"),

	/**
	 * Keep right at a fork.
	 */
	FORK_RIGHT("esriDMTForkRight"),

	/**
	 * Depart from a stop.
	 */
	DEPART("esriDMTDepart"),

	/**
	 * A trip item.
	 */
	TRIP_ITEM("esriDMTTripItem"),

	/**
	 * Leave a ferry.
	 */
	END_OF_FERRY("esriDMTEndOfFerry");

	private final String value;

	private RoutingManeuver(String value) {
		this.value = value;
	}

	/**
	 * Returns the constant for a value the service uses.
	 * 
	 * @param value
	 *            the service's value, such as "esriDMTTurnLeft".
	 * @return the constant, or UNKNOWN if the value is unknown.
	 */
	public static RoutingManeuver fromString(String value) {
		for (RoutingManeuver constant : values()) {
			if (constant.value != null && constant.value.equals(value)) {
				return constant;
			}
		}
		return UNKNOWN;
	}

	/**
	 * @return the value the service uses.
	 */
	@Override
	public String toString() {
		return value;
	}
}
