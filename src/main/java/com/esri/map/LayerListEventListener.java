package com.esri.map;

import java.util.EventListener;

/**
 * <code>LayerListEventListener</code> is used to listen to <code>Layer</code> 
 * events. 
 */
public interface LayerListEventListener extends EventListener {
	
    /**
     * Event notification will be send to all the registered listeners when
     * a layer is added to Map.
     * 
     * @param event
     */
	public void layerAdded(LayerEvent event);
	
	/**
	 * Event notification will be send to all the registered listeners when
	 * multiple layers are added to Map.
	 * 
	 * @param event holding all the added layers and their respective indices in the list
	 */
	public void multipleLayersAdded(LayerEvent event);

	/**
	 * Event notification will be send to all the registered listeners when
	 * a layer is removed from Map.
	 * 
	 * @param event
	 */
	public void layerRemoved(LayerEvent event);

	/**
	 * Event notification will be send to all the registered listeners when
	 * multiple layers are removed from Map.
	 * 
	 * @param event holding all the removed layers and their respective indices in the list
	 */
	public void multipleLayersRemoved(LayerEvent event);
}
