package com.esri.core.geometry;

/**
 * Thrown when a geometry operation cannot be carried out.
 */
public class GeometryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the given message.
	 */
	public GeometryException(String message) {
		super(message);
	}
}
