/*
 * Receives the ProcessInfo parsed from a create reply, and CreateResponseHandler accepts it even
 * when it is null or empty.
 */
package com.esri.client.local;

public interface ServiceCreatedHandler {
	public abstract void handleResponse(ProcessInfo response);
}
