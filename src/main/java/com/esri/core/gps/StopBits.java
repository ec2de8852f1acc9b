/*
 * Names the stop-bit settings by codes 0 to 2 and maps numeric text back to one.
 */
package com.esri.core.gps;

public enum StopBits { 
	ONE(0), 
	ONE_POINT_FIVE(1), 
	TWO(2);

	private int code;

	private StopBits(int code) {
		this.code = code;
	}

	/**
	 * The code is not the bit count: ONE_POINT_FIVE is 1, ONE is 0.
	 */
	protected int getCode() {
		return code;
	}
	
	public static StopBits getFromCode(String code) {
		StopBits retVal = null;
		try {
			int codeI = Integer.parseInt(code);
			for (StopBits type : StopBits.values()) {
				if (codeI == type.code) {
					retVal = type;
					break;
				}
			}
		} catch( Exception ex) {
		}
				
		return retVal;
	}
}
