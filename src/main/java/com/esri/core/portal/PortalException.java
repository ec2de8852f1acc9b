package com.esri.core.portal;

/**
 * The exception that is thrown when a portal operation or the parsing of portal content fails.
 */
public class PortalException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the given message.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public PortalException(String message) {
		super(message);
	}

	/**
	 * Creates an exception with the given message and cause.
	 * 
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause of the failure.
	 */
	public PortalException(String message, Throwable cause) {
		super(message, cause);
	}
}
