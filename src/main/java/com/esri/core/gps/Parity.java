/*
 * Names serial parity modes with integer codes 0 to 4 and maps numeric text back to a mode.
 */
package com.esri.core.gps;

public enum Parity {
	NONE(0),
	ODD(1),
	EVEN(2),
	MARK(3), 
	SPACE(4);
	
	private int code;
	
	private Parity(int parityCode) {
		code = parityCode;
	}
	
	/**
	 * Code handed to the serial driver on connect.
	 */
	protected int getCode(){
		return code;
	}
	
	/**
	 * Null for non-numeric or unknown text.
	 */
	public static Parity getFromCode(String code) {
		Parity retVal = null;
		try {
			int codeI = Integer.parseInt(code);
			for(Parity type : Parity.values()){
				if (codeI == type.getCode()){
					retVal = type;
					break;
				}
			}
		} catch (Exception ex) {
		}
						
		return retVal;
	}
}
