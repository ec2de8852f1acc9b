package com.esri.core.map;

/**
 * Receives the result or the failure of an asynchronous operation.
 * 
 * @param <V>
 *            the type of the result.
 */
public interface CallbackListener<V> {

	/**
	 * Called with the result when the operation succeeds.
	 * 
	 * @param objs
	 *            the result.
	 */
	void onCallback(V objs);

	/**
	 * Called when the operation fails.
	 * 
	 * @param e
	 *            the cause of the failure.
	 */
	void onError(Throwable e);
}
