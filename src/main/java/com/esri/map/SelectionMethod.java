package com.esri.map;

/**
 * The selection method used when querying against a layer's data.
 */
public enum SelectionMethod
{
	/**
	 * Adds results to the current set of selected features.
	 */
	ADD,

	/**
	 * All currently selected features are unselected prior to retrieving new
	 * ones.
	 */
	NEW,

	/**
	 * Subtracts the results from the set of selected features.
	 */
	SUBTRACT
}
