package com.esri.core.tasks.ags.na;

/**
 * Input features of a network analysis (stops, facilities, incidents, barriers), given as features
 * ({@link NAFeaturesAsFeature}) or as a layer of the service ({@link NAFeaturesAsLayer}).
 */
public interface NAFeatures {

	/**
	 * Returns the features as the JSON value of the request parameter.
	 * 
	 * @return the JSON string.
	 * @throws Exception
	 *             if the features cannot be written.
	 */
	String toJson() throws Exception;
}
