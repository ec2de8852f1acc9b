package com.esri.core.portal;

/**
 * Receives the result or the failure of an asynchronous portal operation.
 * 
 * @param <T>
 *            the type of the result.
 */
public interface PortalListener<T> {

	/**
	 * Called with the result when the operation completes.
	 * 
	 * @param result
	 *            the result of the operation.
	 */
	void onCallback(T result);

	/**
	 * Called when the operation fails.
	 * 
	 * @param e
	 *            the cause of the failure.
	 */
	void onError(Throwable e);
}
