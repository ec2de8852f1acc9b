package com.esri.map;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
* A listener interface for receiving events while a web map is loading.
* The class that is interested in receiving these events implements this interface.
* While the map loads, the listener's
* {@link #onWebMapLoadError(WebMap, WebMapLayer, Layer, Throwable, UserCredentials) }
* and/or
* {@link #onWebMapLayerAdd(WebMap, WebMapLayer, Layer, UserCredentials)}
* methods are invoked.
*/
public interface OnWebMapLoadListener {

	/**
	* Invoked at the error of a web map layer loading.
	*
	* @param webMap The {@code WebMap} that is associated with the layer
	* @param webMapLayer The {@code WebMapLayer} that corresponds to the layer
	* @param mapLayer The failing layer
	* @param exception Exception, which is thrown
	* @param userCredentials The user credentials used for loading
	* @return <Code>MapLoadAction</Code> describing what will be the next loading operation
	*/
	public MapLoadAction<UserCredentials> onWebMapLoadError(WebMap webMap, WebMapLayer webMapLayer, Layer mapLayer, Throwable exception, UserCredentials userCredentials);
	
	/**
	* This method can be used to decide if a layer should be added
	* @param webMap The {@code WebMap} that is associated with the layer
	* @param webMapLayer The {@code WebMapLayer} that corresponds to the layer
	* @param mapLayer The layer that we are going to add
	* @param userCredentials The user credentials used for loading
	*/
	public void onWebMapLayerAdd(WebMap webMap, WebMapLayer webMapLayer, Layer mapLayer, UserCredentials userCredentials );
}
