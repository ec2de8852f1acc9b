/*
 * Callback run after a start attempt has finished, whether it succeeded or failed.
 */
package com.esri.client.local;

import java.util.EventListener;

public interface LocalServiceStartCompleteListener extends	EventListener {

	public abstract void localServiceStartComplete(
			LocalServiceStartCompleteEvent localServiceStartCompleteEvent);

}
