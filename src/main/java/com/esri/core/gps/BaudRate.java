/*
 * Pairs each serial line speed with its bits-per-second value and turns numeric text back into the
 * matching constant.
 */
package com.esri.core.gps;

public enum BaudRate { 
	BAUD_1200(1200), 
	BAUD_2400(2400), 
	BAUD_4800(4800),
	BAUD_9600(9600), 
	BAUD_14400(14400),
	BAUD_19200(19200), 
	BAUD_38400(38400), 
	BAUD_56000(56000),
	BAUD_57600(57600), 
	BAUD_115200(115200);

	private int value;

	private BaudRate(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Gives null for non-numeric or unlisted text: "4800" yields BAUD_4800, "4801" null.
	 */
	static public BaudRate getFromCode(String code) {
		BaudRate retVal = null;
		try {
			int codeI = Integer.parseInt(code);
			for (BaudRate type : BaudRate.values()) {
				if (codeI == type.getValue()) {
					retVal = type;
					break;
				}
			}
		} catch (Exception ex) {
		}

		return retVal;
	}
}
