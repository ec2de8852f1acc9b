/*
 * Lists fix quality kinds by integer code 0 to 8 and converts numeric text to the matching
 * constant.
 */
package com.esri.core.gps;

public enum FixStatus { 
	INVALID(0),
	GPS_FIX(1),
	DIFFERENTIAL_GPS_FIX(2),
	PRECISE_POSITIONING_SERVICE_FIX(3),
	REAL_TIME_KINEMATIC(4),
	FLOAT_REAL_TIME_KINEMATIC(5),
	ESTIMATED(6),
	MANUAL_INPUT_MODE(7),
	SIMULATION_MODE(8);

	private int code;

	private FixStatus(int code) {
		this.code = code;
	}
	
	/**
	 * Parse failures and unknown codes both yield null, so "2" gives DIFFERENTIAL_GPS_FIX and "9"
	 * gives null.
	 */
	static public FixStatus getFromCode(String code) {
		FixStatus retVal = null;
		try {
			int codeI = Integer.parseInt(code);
			for (FixStatus type : FixStatus.values()) {
				if (codeI == type.code) {
					retVal = type;
					break;
				}
			}
		} catch(Exception ex) {
		}
				
		return retVal;
	}
}
