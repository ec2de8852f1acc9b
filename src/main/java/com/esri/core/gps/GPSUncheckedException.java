/*
 * Runtime exception with a message only, thrown for invalid port settings and failed connections.
 */
package com.esri.core.gps;

public class GPSUncheckedException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public GPSUncheckedException(String message) {
		super(message);
	}
}
