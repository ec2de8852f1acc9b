/*
 * Declares the settings a network analysis request needs, as paired abstract getters and setters
 * that subclasses implement. Barrier inputs are typed as NAFeatures, so any implementation, such
 * as NAFeaturesAsLayer, can be supplied for point, polyline or polygon barriers. Other members
 * choose what comes back (the barrier flags, Z values and output lines) and shape the analysis
 * (impedance, accumulation, restrictions, U-turns and hierarchy). The class itself holds no state;
 * storage, defaults and validation all belong to subclasses.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;

/**
 * Settings that must be able to be unset use boxed types (useHierarchy and
 * outputGeometryPrecision), so a getter can return null for "not set". The return flags and
 * returnZ are primitive booleans and so always hold true or false. Array-valued settings such as
 * accumulateAttributeNames and restrictionAttributeNames are passed as plain arrays. Whether a
 * subclass copies these arrays or keeps the caller's reference is decided by that subclass.
 */
public abstract class NATaskParameters {
	/**
	 * Returns the point barriers to be added to the network for this analysis.
	 * 
	 * @return the point barriers to be added to the network for this analysis.
	 */
	public abstract NAFeatures getPointBarriers();

	/**
	 * Sets the point barriers that will be added to the current analysis.
	 * 
	 * @param pointBarriers
	 *            input barriers
	 */
	public abstract void setPointBarriers(NAFeatures pointBarriers);

	/**
	 * Returns the polyline barriers that will be added to the network for this analysis.
	 * 
	 * @return the polyline barriers that will be added to the network for this analysis.
	 */
	public abstract NAFeatures getPolylineBarriers();

	/**
	 * Sets the polyline barriers that will be added for this analysis.
	 * 
	 * @param polylineBarriers
	 *            polyline barrier features
	 */
	public abstract void setPolylineBarriers(NAFeatures polylineBarriers);

	/**
	 * Returns the polygon barriers that will be added to the network for this analysis.
	 * 
	 * @return the polygon barriers that will be added to the network for this analysis.
	 */
	public abstract NAFeatures getPolygonBarriers();

	/**
	 * Sets the polygon barriers for this analysis.
	 * 
	 * @param polygonBarriers
	 *            input polygon barriers
	 */
	public abstract void setPolygonBarriers(NAFeatures polygonBarriers);

	/**
	 * Returns the attribute parameter values that override cost attribute parameters for the solve operation.
	 * 
	 * @return {@link AttributeParameterValue} array.
	 */
	public abstract AttributeParameterValue[] getAttributeParameterValues();

	/**
	 * Sets the attribute parameter values that override cost attribute parameters for the solve operation.
	 * 
	 * @param attributeParameterValues
	 *            the override parameter values
	 */
	public abstract void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues);

	/**
	 * Returns whether point barriers are included in the results.
	 * 
	 * @return true if point barriers are to be returned; otherwise false.
	 */
	public abstract boolean isReturnPointBarriers();

	/**
	 * Sets whether point barriers are included in the results.
	 * 
	 * @param returnPointBarriers
	 *            True if point barriers are to be returned;otherwise false.
	 */
	public abstract void setReturnPointBarriers(boolean returnPointBarriers);

	/**
	 * Returns whether polyline barriers are included in the results.
	 * 
	 * @return true if polyline barriers are to be returned; otherwise false.
	 */
	public abstract boolean isReturnPolylineBarriers();

	/**
	 * Sets whether polyline barriers are included in the results.
	 * 
	 * @param returnPolylineBarriers
	 *            True if polyline barriers are to be returned; otherwise false.
	 */
	public abstract void setReturnPolylineBarriers(boolean returnPolylineBarriers);

	/**
	 * Returns whether polygon barriers are included in the results.
	 * 
	 * @return true if polygon barriers are to be returned; otherwise false.
	 */
	public abstract boolean isReturnPolygonBarriers();

	/**
	 * Sets whether polygon barriers are included in the results.
	 * 
	 * @param returnPolygonBarriers
	 *            True if polygon barriers are to be returned; otherwise false.
	 */
	public abstract void setReturnPolygonBarriers(boolean returnPolygonBarriers);

	/**
	 * Returns the out spatial reference.
	 * 
	 * @return the spatial reference object.
	 */
	public abstract SpatialReference getOutSpatialReference();

	/**
	 * Sets the spatial reference of the output geometries.
	 * 
	 * @param spatialReference
	 *            that specifies output geometry spatial reference.
	 */
	public abstract void setOutSpatialReference(SpatialReference spatialReference);

	/**
	 * Returns the Output format of lines(route).
	 * 
	 * @return route features output
	 */
	public abstract NAOutputLine getOutputLines();

	/**
	 * Sets the output format of lines (route).
	 * 
	 * @param outputLines
	 *            route features output
	 */
	public abstract void setOutputLines(NAOutputLine outputLines);

	/**
	 * Returns the accumulate attribute names
	 * 
	 * @return the accumulate attribute names
	 */
	public abstract String[] getAccumulateAttributeNames();

	/**
	 * Sets the attributes that need to be accumulated in the analysis.
	 * 
	 * @param accumulateAttributeNames
	 *            An array of strings contains input elements to be accumulated.
	 */
	public abstract void setAccumulateAttributeNames(String[] accumulateAttributeNames);

	/**
	 * Read counterpart of setImpedanceAttributeName, giving the cost attribute name the analysis
	 * optimizes for. The value returned when nothing was set is up to the implementing subclass.
	 */
	public abstract String getImpedanceAttributeName();

	/**
	 * Sets the cost attribute to optimize for in the analysis, such as travel time or travel distance.
	 * 
	 * @param impedanceAttributeName
	 *            A string contains the name of the cost attributes to optimize for in the analysis.
	 */
	public abstract void setImpedanceAttributeName(String impedanceAttributeName);

	/**
	 * Returns all the restrictions attribute names.
	 * 
	 * @return all the restrictions attribute names.
	 */
	public abstract String[] getRestrictionAttributeNames();

	/**
	 * Sets the restriction attribute names to be respected when calculating the route.
	 * 
	 * @param restrictionAttributeNames
	 *            An array of strings contains attributes that will be used as restrictions during analysis.
	 */
	public abstract void setRestrictionAttributeNames(String[] restrictionAttributeNames);

	/**
	 * Returns the U-turn restriction used during analysis.
	 * 
	 * @return the restriction considered for U-turn.
	 */
	public abstract UTurnRestriction getRestrictUTurns();

	/**
	 * Sets the type of U-turns to be considered during analysis.
	 * 
	 * @param uTurnRestriction
	 *            value type restrict the U-turn.
	 */
	public abstract void setRestrictUTurns(UTurnRestriction uTurnRestriction);

	/**
	 * Return if hierarchy will be used during analysis.
	 * 
	 * @return True if the hierarchy is applied to the network during analysis, false if not, or null if not set.
	 */
	public abstract Boolean getUseHierarchy();

	/**
	 * Set whether hierarchy will be used during analysis.
	 * 
	 * @param useHierarchy
	 *            Specifies whether hierarchy is defined and applied to the network.
	 */
	public abstract void setUseHierarchy(Boolean useHierarchy);

	/**
	 * Returns the maximum allowable offset relative to the generalized geometry.
	 * 
	 * @return the maximum allowable offset relative to the generalized geometry.
	 */
	public abstract Double getOutputGeometryPrecision();

	/**
	 * Set the maximum allowable offset relative to the generalized geometry.
	 * 
	 * @param outputGeometryPrecision
	 *            maximum allowable offset relative to the generalized geometry.
	 */
	public abstract void setOutputGeometryPrecision(Double outputGeometryPrecision);

	/**
	 * Returns the units of the output geometry precision.
	 * 
	 * @return the units of the output geometry precision.
	 */
	public abstract Unit.EsriUnit getOutputGeometryPrecisionUnits();

	/**
	 * Set the units of the output geometry precision.
	 * 
	 * @param outputGeometryPrecisionUnits
	 *            maximum allowable offset units for the generalized geometry
	 */
	public abstract void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits);

	/**
	 * Returns true if Z value are returned by this operation.
	 * 
	 * @return True if Z values are included in the results; otherwise false.
	 */
	public abstract boolean isReturnZ();

	/**
	 * Set if Z value are returned by this operation.
	 * 
	 * @param returnZ
	 *            whether z should be returned for this operation.
	 */
	public abstract void setReturnZ(boolean returnZ);
}
