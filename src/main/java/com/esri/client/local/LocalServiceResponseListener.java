/*
 * Listener type with no methods that only extends EventListener.
 */
package com.esri.client.local;

import java.util.EventListener;

public interface LocalServiceResponseListener extends EventListener {

}
