package com.esri.core.internal.io.handler;

import org.apache.http.HttpResponse;

/**
 * Sees an HTTP response before its body is read.
 */
public interface ResponseListener {

	/**
	 * @param response
	 *            the response received.
	 * @return true when the listener has handled the response and its body is
	 *         not to be read.
	 */
	boolean onResponseInterception(HttpResponse response);
}
