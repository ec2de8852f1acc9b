package com.esri.core.internal.catalog;

/**
 * The exception that is thrown when a catalog (portal) request or its response fails.
 */
public class CatalogException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the given message.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public CatalogException(String message) {
		super(message);
	}

	/**
	 * Creates an exception with the given message and cause.
	 * 
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause of the failure, may be null.
	 */
	public CatalogException(String message, Throwable cause) {
		super(message, cause);
	}
}
