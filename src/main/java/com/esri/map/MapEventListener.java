package com.esri.map;

import java.util.EventListener;

/**
 * <code>MapEventListener</code> listens for <code>Map</code> object state
 * changes. This listener can be used in conjuction with <code>JMap</code>
 * class, which provides the <code>addMapEventListener</code> methods to
 * add interested listeners.
 */
public interface MapEventListener extends EventListener {
	
    /**
	 * This method will be invoked, when map is initially added to the layout
	 * 
	 * @param event
	 *            <code>MapEvent</code> which will give basic information of map
	 */
	public void mapReady(MapEvent event);

	/**
	 * This method will be invoked, when Map View is refreshed or zoomed or
	 * panned.
	 * 
	 * @param event
	 *            <code>MapEvent</code> which will assist to get visible extent
	 */
	public void mapExtentChanged(MapEvent event);
	
	/**
	 * Method will be invoked when the map is disposed using the dispose call
	 * 
	 * @param event 
	 */
	public void mapDispose(MapEvent event);
}
