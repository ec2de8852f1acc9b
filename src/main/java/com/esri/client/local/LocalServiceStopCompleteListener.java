/*
 * Callback run after a service has been marked STOPPED and unregistered from the server.
 */
package com.esri.client.local;

import java.util.EventListener;

public interface LocalServiceStopCompleteListener extends	EventListener {

	public abstract void localServiceStopComplete(
			LocalServiceStopCompleteEvent localServiceStopCompleteEvent);

}
