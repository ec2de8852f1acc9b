package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.service.closestfacility.ClosestFacilityParams;

/**
 * This class represents closest facility operation parameters.
 * 
 * 
 */
public class ClosestFacilityTaskParameters extends NATaskParameters {

	/**
	 * Holds all of this class's state. Every getter and setter forwards to it, so nothing else
	 * here needs copying or comparing.
	 */
	ClosestFacilityParams params;

	/**
	 * Initializes new instance of {@link ClosestFacilityTaskParameters} object.
	 */
	public ClosestFacilityTaskParameters() {
		// Each instance gets its own params object, so two parameter instances never share
		// settings.
		params = new ClosestFacilityParams();
	}

	/**
	 * Returns the facilities that will be used by the closest facility task.
	 * 
	 * @return Facilities that will be used by the closest facility task.
	 */
	public NAFeatures getFacilities() {
		return params.getFacilities();
	}

	/**
	 * Sets the facilities that will be used by the closest facility task.
	 * 
	 * @param facilities
	 *            Facilities that will be used by the closest facility task.
	 */
	public void setFacilities(NAFeatures facilities) {
		params.setFacilities(facilities);
	}

	/**
	 * Returns the incidents that will be used by the closest facility task.
	 * 
	 * @return Incidents that will be used by the closest facility task.
	 */
	public NAFeatures getIncidents() {
		return params.getIncidents();

	}

	/**
	 * Sets the incidents that will be used by the closest facility task.
	 * 
	 * @param incidents
	 *            Incidents that will be used by the closest facility task.
	 */
	public void setIncidents(NAFeatures incidents) {
		params.setIncidents(incidents);

	}

	/**
	 * Indicates whether the closest facility task result will include driving
	 * directions.
	 * 
	 * @return The Boolean flag indicating whether the closest facility task
	 *         results will include driving directions.
	 */
	public boolean isReturnDirections() {
		return params.isReturnDirections();
	}

	/**
	 * Sets whether the result will include driving directions. The value is stored in params.
	 */
	public void setReturnDirections(boolean returnDirections) {
		params.setReturnDirections(returnDirections);
	}

	/**
	 * Gets the language that will be used to generate directions.
	 * 
	 * @return Language code that will be used to generate directions.
	 */
	public String getDirectionsLanguage() {

		return params.getDirectionsLanguage();
	}

	/**
	 * Sets the language that will be used to generate directions.
	 * 
	 * @param language
	 *            Language code that will be used to generate directions.
	 */
	public void setDirectionsLanguage(String language) {
		params.setDirectionsLanguage(language);
	}

	/**
	 * DirectionsOutputType returned in the response from server.
	 * 
	 * @return The type of output directions.
	 */
	public DirectionsOutputType getDirectionsOutputType() {
		return params.getDirectionsOutputType();
	}

	/**
	 * DirectionsOutputType returned in the response from server.
	 * 
	 * @param directionsOutputType
	 *            The type of output directions.
	 */
	public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
		params.setDirectionsOutputType(directionsOutputType);
	}

	/**
	 * Gets the style name that will be used to generate the directions.
	 * 
	 * @return Style name that will be used to generate the directions.
	 */
	public String getDirectionsStyleName() {
		return params.getDirectionsStyleName();
	}

	/**
	 * Sets the style name that will be used to generate the directions.
	 * 
	 * @param name
	 *            Style name that will be used to generate the directions.
	 */
	public void setDirectionsStyleName(String name) {
		params.setDirectionsStyleName(name);

	}

	/**
	 * Returns the length unit that will be used to generate measurements in
	 * driving directions.
	 * 
	 * @return Length unit that will be used to generate measurements in driving
	 *         directions.
	 */
	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return params.getDirectionsLengthUnit();
	}

	/**
	 * Sets the length unit that will be used to generate measurements in
	 * driving directions.
	 * 
	 * @param directionsLengthUnit
	 *            Length unit that will be used to generate measurements in
	 *            driving directions.
	 */
	public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
		params.setDirectionsLengthUnit(directionsLengthUnit);
	}

	/**
	 * Returns the name of the time based attribute to be used in the
	 * directions.
	 * 
	 * @return The name of the time based attribute to be used in the
	 *         directions.
	 */
	public String getDirectionsTimeAttributeName() {

		return params.getDirectionsTimeAttributeName();
	}

	/**
	 * Sets the name of the time based attribute to be used in the directions.
	 * 
	 * @param attributeName
	 *            The time based attribute to be used in the directions.
	 */
	public void setDirectionsTimeAttributeName(String attributeName) {
		params.setDirectionsTimeAttributeName(attributeName);
	}

	/**
	 * If the value is set to true, then the result routes that connect
	 * facilities and incidents are returned.
	 * 
	 * @return If the value is set to true, then the result routes that connect
	 *         facilities and incidents are returned.
	 */
	public boolean isReturnCFRoutes() {
		return params.isReturnCFRoutes();
	}

	/**
	 * If the value is set to true, then the result routes that connect
	 * facilities and incidents are returned.
	 * 
	 * @param returnCFRoutes
	 *            If the value is set to true, then the result routes that
	 *            connect facilities and incidents are returned.
	 */
	public void setReturnCFRoutes(boolean returnCFRoutes) {
		params.setReturnCFRoutes(returnCFRoutes);

	}

	/**
	 * Indicates whether the facilities will be returned in the result.
	 * 
	 * @return Whether the facilities will be returned.
	 */
	public boolean isReturnFacilities() {
		return params.isReturnFacilities();
	}

	/**
	 * Sets whether the facilities will be returned in the result.
	 * 
	 * @param returnFacilities
	 *            Whether the facilities will be returned.
	 */
	public void setReturnFacilities(boolean returnFacilities) {
		params.setReturnFacilities(returnFacilities);
	}

	/**
	 * Indicates whether the incidents will be returned in the result.
	 * 
	 * @return Whether the incidents will be returned.
	 */
	public boolean isReturnIncidents() {
		return params.isReturnIncidents();
	}

	/**
	 * Sets whether the incidents will be returned in the result.
	 * 
	 * @param returnIncidents
	 *            Whether the incidents will be returned.
	 */
	public void setReturnIncidents(boolean returnIncidents) {
		params.setReturnIncidents(returnIncidents);
	}

	/**
	 * The travel time or distance specified as cutoff value.
	 * 
	 * @return The travel time or distance specified as cutoff value.
	 */
	public Double getDefaultCutoff() {
		// Boxed type, so null is a possible value distinct from any number. It is forwarded
		// unchanged.
		return params.getDefaultCutoff();
	}

	/**
	 * The travel time or distance specified as cutoff value.
	 * 
	 * @param defaultCutoff
	 *            The travel time or distance specified as cutoff value.
	 */
	public void setDefaultCutoff(Double defaultCutoff) {
		params.setDefaultCutoff(defaultCutoff);
	}

	/**
	 * The maximum number of facilities that will be found in a network
	 * traversal.
	 * 
	 * @return The maximum number of facilities that will be found in a network
	 *         traversal.
	 */
	public Integer getDefaultTargetFacilityCount() {
		// Boxed type. Null is forwarded unchanged, as with the cutoff.
		return params.getDefaultTargetFacilityCount();
	}

	/**
	 * The maximum number of facilities that will be found in a network
	 * traversal.
	 * 
	 * @param defaultTargetFacilityCount
	 *            The maximum number of facilities that will be found in a
	 *            network traversal.
	 */
	public void setDefaultTargetFacilityCount(Integer defaultTargetFacilityCount) {
		params.setDefaultTargetFacilityCount(defaultTargetFacilityCount);
	}

	/**
	 * Returns the travel direction used to calculate the best routes from or
	 * to the incidents.
	 * 
	 * @return The travel direction.
	 */
	public NATravelDirection getTravelDirection() {
		return params.getTravelDirection();
	}

	/**
	 * Set the travel direction used to calculate the best routes from or to the
	 * incidents.
	 * 
	 * @param travelDirection
	 *            The travel direction.
	 */
	public void setTravelDirection(NATravelDirection travelDirection) {
		params.setTravelDirection(travelDirection);
	}

	/**
	 * Returns the time of day of the travel.
	 * 
	 * @return Time of day or <b>null</b> if time of day should be ignored.
	 */
	public Long getTimeOfDay() {
		// Null means time of day is ignored. Any other value is passed through without checks
		// here.
		return params.getTimeOfDay();
	}

	/**
	 * Sets the time of day of the travel.
	 * 
	 * @param timeOfDay
	 *            Time of day or <b>null</b> if time of day should be ignored.
	 */
	public void setTimeOfDay(Long timeOfDay) {
		params.setTimeOfDay(timeOfDay);
	}

	/**
	 * Defines how the {@link #getTimeOfDay} attribute should be interpreted.
	 * 
	 * @return Time of day usage.
	 */
	public NATimeOfDayUsage getTimeOfDayUsage() {
		return params.getTimeOfDayUsage();
	}

	/**
	 * Defines how the {@link #getTimeOfDay} attribute should be interpreted.
	 * 
	 * @param timeOfDayUsage
	 *            Time of day usage.
	 */
	public void setTimeOfDayUsage(NATimeOfDayUsage timeOfDayUsage) {
		params.setTimeOfDayUsage(timeOfDayUsage);
	}

	/**
	 * The overrides below implement NATaskParameters by forwarding each call to params. None adds
	 * checks or copies.
	 */
	@Override
	public NAFeatures getPointBarriers() {
		return params.getPointBarriers();
	}

	@Override
	public void setPointBarriers(NAFeatures pointBarriers) {
		params.setPointBarriers(pointBarriers);

	}

	@Override
	public NAFeatures getPolylineBarriers() {
		return params.getPolylineBarriers();
	}

	@Override
	public void setPolylineBarriers(NAFeatures polylineBarriers) {
		params.setPolylineBarriers(polylineBarriers);

	}

	@Override
	public NAFeatures getPolygonBarriers() {
		return params.getPolygonBarriers();
	}

	@Override
	public void setPolygonBarriers(NAFeatures polygonBarriers) {
		params.setPolygonBarriers(polygonBarriers);
	}

	/**
	 * The array is returned as params gives it. This method makes no copy.
	 */
	@Override
	public AttributeParameterValue[] getAttributeParameterValues() {
		return params.getAttributeParameterValues();
	}

	@Override
	public void setAttributeParameterValues(
			AttributeParameterValue[] attributeParameterValues) {
		// The array is handed to params as given. This method makes no copy.
		params.setAttributeParameterValues(attributeParameterValues);
	}

	@Override
	public boolean isReturnPointBarriers() {
		return params.isReturnPointBarriers();
	}

	@Override
	public void setReturnPointBarriers(boolean returnPointBarriers) {
		params.setReturnPointBarriers(returnPointBarriers);

	}

	@Override
	public boolean isReturnPolylineBarriers() {
		return params.isReturnPolylineBarriers();
	}

	@Override
	public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
		params.setReturnPolylineBarriers(returnPolylineBarriers);

	}

	@Override
	public boolean isReturnPolygonBarriers() {
		return params.isReturnPolygonBarriers();

	}

	@Override
	public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
		params.setReturnPolygonBarriers(returnPolygonBarriers);
	}

	@Override
	public SpatialReference getOutSpatialReference() {
		return params.getOutSpatialReference();
	}

	@Override
	public void setOutSpatialReference(SpatialReference outSpatialReferenece) {
		params.setOutSpatialReference(outSpatialReferenece);

	}

	@Override
	public NAOutputLine getOutputLines() {
		return params.getOutputLines();
	}

	@Override
	public void setOutputLines(NAOutputLine outputLines) {
		params.setOutputLines(outputLines);
	}

	@Override
	public String[] getAccumulateAttributeNames() {
		return params.getAccumulateAttributeNames();
	}

	@Override
	public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
		params.setAccumulateAttributeNames(accumulateAttributeNames);
	}

	@Override
	public String getImpedanceAttributeName() {

		return params.getImpedanceAttributeName();
	}

	@Override
	public void setImpedanceAttributeName(String impedanceAttributeName) {
		params.setImpedanceAttributeName(impedanceAttributeName);
	}

	@Override
	public String[] getRestrictionAttributeNames() {
		return params.getRestrictionAttributeNames();
	}

	@Override
	public void setRestrictionAttributeNames(
			String[] restrictionAttributeNames) {
		params.setRestrictionAttributeNames(restrictionAttributeNames);
	}

	@Override
	public UTurnRestriction getRestrictUTurns() {
		return params.getRestrictUTurns();
	}

	@Override
	public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
		params.setRestrictUTurns(restrictUTurns);
	}

	@Override
	public Boolean getUseHierarchy() {
		// Boxed type, so null is a possible third state besides true and false.
		return params.getUseHierarchy();
	}

	@Override
	public void setUseHierarchy(Boolean useHierarchy) {
		params.setUseHierarchy(useHierarchy);
	}

	@Override
	public Double getOutputGeometryPrecision() {
		// Boxed type. Null is forwarded unchanged.
		return params.getOutputGeometryPrecision();
	}

	@Override
	public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
		params.setOutputGeometryPrecision(outputGeometryPrecision);
	}

	@Override
	public boolean isReturnZ() {
		return params.isReturnZ();
	}

	@Override
	public void setReturnZ(boolean returnZ) {
		params.setReturnZ(returnZ);

	}

	@Override
	public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
		return params.getOutputGeometryPrecisionUnits();
	}

	@Override
	public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
		params.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
	}

	/**
	 * Returns the live object, not a copy. ClosestFacilityTask passes it as is to the service
	 * task, so setter calls after that reach the same object.
	 */
	ClosestFacilityParams getParams() {
		return params;
	}

}
