package com.esri.map;

/**
 * The ways a feature layer retrieves features from its server.
 */
public enum QueryMode
{
	/**
	 * Features are retrieved during initialization and query the layer's
	 * in-memory cache for visible features after each map navigation.
	 */
	SNAPSHOT,

	/**
	 * Features are retrieved from the server after each map navigation.
	 */
	ON_DEMAND,

	/**
	 * Features are retrieved during each selection. Navigating the map does not
	 * trigger any feature retrieval.
	 * 
	 */
	SELECTION_ONLY
}
