package com.esri.map;

import java.util.EventListener;

/**
 * LayerInitializeCompleteListener interface, the listener interface
 * for receiving layer initialize complete events.
 *
 */
public interface LayerInitializeCompleteListener extends EventListener {
	/**
	 * layer_created complete event
	 * @param event LayerInitializeCompleteEvent object
	 */
	public void layerInitializeComplete(LayerInitializeCompleteEvent event);

}
