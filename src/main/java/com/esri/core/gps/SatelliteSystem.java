/*
 * Identifies a satellite's constellation by code 0 to 2 and converts numeric text to the matching
 * constant.
 */
package com.esri.core.gps;

public enum SatelliteSystem { 
	GPS(0),
	SBAS(1),
	GLONASS(2);
	
	private int code;
	
	private SatelliteSystem(int code) {
		this.code = code;
	}

	/**
	 * Unparseable or unmatched text, such as "3", yields null.
	 */
	static public SatelliteSystem getFromCode(String code) {
		SatelliteSystem retVal = null;
		try {
			int codeI = Integer.parseInt(code);
			for (SatelliteSystem type : SatelliteSystem.values()) {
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
