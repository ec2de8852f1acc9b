/*
 * Holds the inputs of a routing request by wrapping a single RouteParameters object. Every getter
 * and setter, including the overrides of NATaskParameters, reads or writes that object directly,
 * and the class keeps no state of its own. RoutingTask passes the wrapped object to the internal
 * route task. RoutingTask.getDefaultParameters swaps it for the server's defaults, after which the
 * setters edit those defaults in place.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.service.na.RouteParameters;

/**
 * The routing task parameters define the request input of a routing task.
 */
public class RoutingTaskParameters extends NATaskParameters {    
    
    /**
     * Package-private so RoutingTask can replace it with service defaults; the constructor gives
     * it a value, so the accessors have a target from the start.
     */
    RouteParameters settings;
    
    /**
     * Create an instance of routing parameters.
     */
    public RoutingTaskParameters() {
        // Starts from a blank RouteParameters; server defaults are present only when the object
        // comes from RoutingTask.getDefaultParameters.
        settings = new RouteParameters();
    }
    
    /**
     * Returns the stops (points) to route to/from.
     * 
     * @return a {@link NAFeatures} object containing stops.
     */
    public NAFeatures getStops() {
        // Reads straight from settings; nothing is cached in this class.
        return settings.getStops();
    }

    /**
     * Sets the input stops (points) to route to/from.
     * 
     * @param stops
     *            a {@link NAFeatures} containing the stops.
     */
    public void setStops(NAFeatures stops) {
        // Writes through to settings at once; no validation happens at this level.
        settings.setStops(stops);
    }

    /**
     * Returns a value indicating whether turn-by-turn directions should be returned with the result.
     * 
     * @return <code>true</code> if directions should be returned; <code>false</code> otherwise.
     */
    public boolean isReturnDirections() {
        // Exposed as a primitive boolean, unlike the nullable Boolean options further down.
        return settings.getReturnDirections();
    }

    /**
     * Sets a value indicating whether the directions should be returned.
     * 
     * @param returnDirections
     *            <code>true</code> if directions should be returned; <code>false</code> otherwise.
     */
    public void setReturnDirections(boolean returnDirections) {
        // Affects only the request; RoutingResult.fromJson builds per-route directions whenever
        // the response contains a "directions" member.
        settings.setReturnDirections(returnDirections);
    }

    /**
     * Returns a value indicating whether routes should be returned with the result.
     * 
     * @return <code>true</code> if routes should be returned; <code>false</code> otherwise.
     */
    public boolean isReturnRoutes() {
        return settings.getReturnRoutes();
    }

    /**
     * Sets a value indicating whether the routes should be returned.
     * 
     * @param returnRoutes
     *            A Boolean value specifying whether routes should be returned.
     */
    public void setReturnRoutes(boolean returnRoutes) {
        // RoutingResult.fromJson keeps route geometries even without directions, wrapping each in
        // its own Route.
        settings.setReturnRoutes(returnRoutes);
    }

    /**
     * Returns a value indicating whether stops should be returned with the result.
     * 
     * @return <code>true</code> if stops should be returned; <code>false</code> otherwise.
     */
    public boolean isReturnStops() {
        return settings.getReturnStops();
    }

    /**
     * Sets a value indicating whether the stops should be returned.
     * 
     * @param returnStops
     *            a Boolean value specifying whether stops should be returned.
     */
    public void setReturnStops(boolean returnStops) {
        // If the response then has no "stops" member, RoutingResult.getStops returns null.
        settings.setReturnStops(returnStops);
    }

    /**
     * Returns whether the route should proceed if some stops are unlocated or restricted.
     * 
     * @return Boolean value that specifies whether invalid locations are ignored.
     */
    public Boolean getIgnoreInvalidLocations() {
        return settings.getIgnoreInvalidLocations();
    }

    /**
     * Sets a value indicating whether invalid locations are ignored.
     * 
     * @param ignoreInvalidLocations
     *            a Boolean value to specify whether invalid locations are ignored.
     */
    public void setIgnoreInvalidLocations(Boolean ignoreInvalidLocations) {
        // Takes a Boolean, so null is passed to settings unchanged; the same holds for the other
        // Boolean, Long and String setters below.
        settings.setIgnoreInvalidLocations(ignoreInvalidLocations);
    }

    /**
     * Returns the value indicating whether to perform route order optimization.
     * 
     * @return a Boolean value specifying whether to perform route order optimization.
     */
    public Boolean getFindBestSequence() {
        return settings.getFindBestSequence();
    }

    /**
     * Sets a value indicating whether to perform route order optimization.
     * 
     * @param findBestSequence
     *            A Boolean value specifying whether to perform route order optimization.
     */
    public void setFindBestSequence(Boolean findBestSequence) {
        // Stored independently of the preserve-first and preserve-last flags; no consistency
        // between the three is checked here.
        settings.setFindBestSequence(findBestSequence);
    }

    /**
     * Gets a value indicating whether the first stop in your stops parameter is the first stop in your route.
     * 
     * @return returns a Boolean value that specifies whether the first stop in the stops parameter will be the
     *         first in the route.
     */
    public Boolean getPreserveFirstStop() {
        return settings.getPreserveFirstStop();
    }

    /**
     * @param preserveFirstStop
     *            a Boolean value specifying whether the first stop in the stops parameter will be the first in
     *            the route.
     */
    public void setPreserveFirstStop(Boolean preserveFirstStop) {
        // Only the value is forwarded; the stops themselves are not reordered or inspected here.
        settings.setPreserveFirstStop(preserveFirstStop);
    }

    /**
     * @return returns a Boolean value that specifies whether the last stop in the stops parameter will be the
     *         last in the route.
     */
    public Boolean getPreserveLastStop() {
        return settings.getPreserveLastStop();
    }

    /**
     * @param preserveLastStop
     *            a Boolean value specifying whether the last stop in the stops parameter will be the last in
     *            the route.
     */
    public void setPreserveLastStop(Boolean preserveLastStop) {
        settings.setPreserveLastStop(preserveLastStop);
    }

    /**
     * @return a Boolean value that specifies whether the time windows defined on stops are used.
     */
    public Boolean getUseTimeWindows() {
        return settings.getUseTimeWindows();
    }

    /**
     * @param useTimeWindows
     *            a Boolean value specifying whether the time windows defined on stops are used.
     */
    public void setUseTimeWindows(Boolean useTimeWindows) {
        // Only the flag is stored; nothing here reads the stop features it concerns.
        settings.setUseTimeWindows(useTimeWindows);
    }

    /**
     * @return the time the routes start from.
     */
    public Long getStartTime() {
        return settings.getStartTime();
    }

    /**
     * @param startTime
     *            the time the routes start from.
     */
    public void setStartTime(Long startTime) {
        // A Long, so an unset time can be held as null; the value reaches settings without any
        // conversion.
        settings.setStartTime(startTime);
    }

    /**
     * @return the language used in output directions.
     */
    public String getDirectionsLanguage() {
        return settings.getDirectionsLanguage();
    }

    /**
     * @param directionsLanguage
     *            the language used in output directions.
     */
    public void setDirectionsLanguage(String directionsLanguage) {
        settings.setDirectionsLanguage(directionsLanguage);
    }

    /**
     * @return the output type for the directions.
     */
    public DirectionsOutputType getDirectionsOutputType() {
        return settings.getDirectionsOutputType();
    }

    /**
     * @param directionsOutputType
     *            the output type for the directions.
     */
    public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
        // The enum value is forwarded as given, null included.
        settings.setDirectionsOutputType(directionsOutputType);
    }

    /**
     * name of the directions style to use.
     *
     * @return the name of the directions style to use.
     */
    public String getDirectionsStyleName() {
        return settings.getDirectionsStyleName();
    }

    /**
     * @param directionsStyleName
     *            name of the directions style to use.
     */
    public void setDirectionsStyleName(String directionsStyleName) {
        settings.setDirectionsStyleName(directionsStyleName);
    }

    /**
     * @return the unit in which to report segment lengths.
     */
    public DirectionsLengthUnit getDirectionsLengthUnit() {
        return settings.getDirectionsLengthUnits();
    }

    /**
     * @param directionsLengthUnit
     *            the unit in which to report segment lengths.
     */
    public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
        // The singular accessor names here map onto the plural getDirectionsLengthUnits and
        // setDirectionsLengthUnits of settings.
        settings.setDirectionsLengthUnits(directionsLengthUnit);
    }

    /**
     * @return the name of the cost attribute used to calculate directions.
     */
    public String getDirectionsTimeAttributeName() {
        return settings.getDirectionsTimeAttributeName();
    }

    /**
     * @param directionsTimeAttributeName
     *            the name of the cost attribute used to calculate directions.
     */
    public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
        // Stored as a plain name string; nothing checks that such an attribute exists on the
        // service.
        settings.setDirectionsTimeAttributeName(directionsTimeAttributeName);
    }

    /**
     * From here on, the NATaskParameters accessors are overridden only to redirect them to
     * settings, so the shared base-class API reads and writes this routing request.
     */
    @Override
    public NAFeatures getPointBarriers() {
        return settings.getPointBarriers();
    }

    @Override
    public void setPointBarriers(NAFeatures barriers) {
        // Point barriers are kept apart from polyline and polygon barriers, and each kind has its
        // own settings accessors.
        settings.setPointBarriers(barriers);
    }

    @Override
    public NAFeatures getPolylineBarriers() {
        return settings.getPolylineBarriers();
    }

    @Override
    public void setPolylineBarriers(NAFeatures polylineBarriers) {
        settings.setPolylineBarriers(polylineBarriers);
    }

    @Override
    public NAFeatures getPolygonBarriers() {
        return settings.getPolygonBarriers();
    }

    @Override
    public void setPolygonBarriers(NAFeatures polygonBarriers) {
        settings.setPolygonBarriers(polygonBarriers);
    }

    @Override
    public AttributeParameterValue[] getAttributeParameterValues() {
        // Returns whatever array settings holds; this class makes no copy of it.
        return settings.getAttributeParameterValues();
    }

    @Override
    public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
        // Forwarded to settings without copying in this class.
        settings.setAttributeParameterValues(attributeParameterValues);
    }

    @Override
    public boolean isReturnPointBarriers() {
        return settings.getReturnPointBarriers();
    }

    @Override
    public void setReturnPointBarriers(boolean returnPointBarriers) {
        // The three return-barrier flags are set independently; RoutingResult.fromJson fills
        // pointBarriers, polylineBarriers and polygonBarriers from whichever members the response
        // has.
        settings.setReturnPointBarriers(returnPointBarriers);
    }

    @Override
    public boolean isReturnPolylineBarriers() {
        return settings.getReturnPolylineBarriers();
    }

    @Override
    public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
        settings.setReturnPolylineBarriers(returnPolylineBarriers);
    }

    @Override
    public boolean isReturnPolygonBarriers() {
        return settings.getReturnPolygonBarriers();
    }

    @Override
    public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
        settings.setReturnPolygonBarriers(returnPolygonBarriers);
    }

    @Override
    public SpatialReference getOutSpatialReference() {
        return settings.getOutSpatialReference();
    }

    @Override
    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        // A null spatial reference passes through unchanged.
        settings.setOutSpatialReference(outSpatialReference);
    }

    @Override
    public Double getOutputGeometryPrecision() {
        return settings.getOutputGeometryPrecision();
    }

    @Override
    public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
        // Paired with setOutputGeometryPrecisionUnits below; both values live in settings and must
        // be set separately.
        settings.setOutputGeometryPrecision(outputGeometryPrecision);
    }

    @Override
    public boolean isReturnZ() {
        return settings.getReturnZ();
    }

    @Override
    public void setReturnZ(boolean returnZ) {
        // A primitive boolean, so this flag cannot be left null through this setter.
        settings.setReturnZ(returnZ);
    }

    @Override
    public NAOutputLine getOutputLines() {
        return settings.getOutputLines();
    }

    @Override
    public void setOutputLines(NAOutputLine outputLines) {
        // The NAOutputLine value is forwarded as given.
        settings.setOutputLines(outputLines);
    }

    @Override
    public String[] getAccumulateAttributeNames() {
        return settings.getAccumulateAttributeNames();
    }

    @Override
    public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
        // The array is handed over as is, with no copy or check of the names.
        settings.setAccumulateAttributeNames(accumulateAttributeNames);
    }

    @Override
    public String getImpedanceAttributeName() {
        return settings.getImpedanceAttributeName();
    }

    @Override
    public void setImpedanceAttributeName(String impedanceAttributeName) {
        settings.setImpedanceAttributeName(impedanceAttributeName);
    }

    @Override
    public String[] getRestrictionAttributeNames() {
        return settings.getRestrictionAttributeNames();
    }

    @Override
    public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
        // Like the accumulate names, these restriction names are forwarded without validation.
        settings.setRestrictionAttributeNames(restrictionAttributeNames);
    }

    @Override
    public UTurnRestriction getRestrictUTurns() {
        return settings.getRestrictUTurns();
    }

    @Override
    public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
        // The UTurnRestriction value is stored as given.
        settings.setRestrictUTurns(restrictUTurns);
    }

    @Override
    public Boolean getUseHierarchy() {
        return settings.getUseHierarchy();
    }

    @Override
    public void setUseHierarchy(Boolean useHierarchy) {
        settings.setUseHierarchy(useHierarchy);
    }

    @Override
    public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
        return settings.getOutputGeometryPrecisionUnits();
    }

    @Override
    public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnit) {
        // The parameter name is singular while the accessors use the plural Units; both reach
        // settings through its OutputGeometryPrecisionUnits accessors.
        settings.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnit);
    }

    /**
     * Returns the live RouteParameters, not a copy; RoutingTask.solve and solveAsync pass it
     * straight to the internal route task.
     */
    RouteParameters getSettings() {
        return settings;
    }
    
}
