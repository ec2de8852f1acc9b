package com.esri.map;

/**
 * Blank adapter class for <code>JMap</code> provided for the user.
 */
public class MapEventListenerAdapter implements MapEventListener {
		
	/**
	 * All three callbacks do nothing. Override only those of interest.
	 */
	@Override
	public void mapReady(MapEvent event) {
		
	}

	@Override
	public void mapExtentChanged(MapEvent event) {
		
	}

	@Override
	public void mapDispose(MapEvent event) {
		
	}
}
