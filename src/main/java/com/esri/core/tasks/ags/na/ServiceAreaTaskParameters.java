/*
 * Collects the settings for a service-area network analysis and exposes them as getters and
 * setters that all forward to one ServiceAreaInfo instance created with the object. No value is
 * kept in this class. Each setter hands its argument straight to the delegate, and each getter
 * reads it back, so the delegate holds the only copy of the state. Methods marked as overrides
 * replace the NATaskParameters accessors, so code that holds the object as an NATaskParameters
 * still reads and writes the same delegate. Package code reaches the filled delegate through
 * getDelegate.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.service.na.ServiceAreaInfo;

/**
 * The ServiceAreaTaskParameters class is derived from NATaskParameters. The class
 * contains the parameters for the ServiceAreaTask.
 *
 */
public class ServiceAreaTaskParameters extends NATaskParameters {

  /**
   * Created eagerly and never replaced inside this class, so every accessor works on the same
   * ServiceAreaInfo from construction on. It has package access, so other classes in this
   * package can read it directly.
   */
  ServiceAreaInfo delegate = new ServiceAreaInfo();

  /**
   * Gets the user-specified set of facilities.
   *
   * @return The list of service area facilities.
   */
  public NAFeatures getFacilities() {
    // Returns the delegate's value as it is. This method makes no copy and adds no default.
    return delegate.getFacilities();
  }

  /**
   * Sets the list of facilities features.
   *
   * @param facilities The list of service area facilities.
   */
  public void setFacilities(NAFeatures facilities) {
    // The reference is passed on unchanged. This class does no null or empty check on the
    // facilities.
    delegate.setFacilities(facilities);
  }

  /**
   * Gets the default cutoffs for dividing service area polygons.
   *
   * @return An array of doubles.
   */
  public Double[] getDefaultBreaks() {
    // Each break is a boxed Double, so the array can carry null entries. Nothing is sorted or
    // range-checked here, so an array such as {5.0, 10.0, 15.0} is forwarded in the order given.
    return delegate.getDefaultBreaks();
  }

  /**
   * Sets the default cutoffs for dividing service area polygons.
   *
   * @param defaultBreaks An array of doubles.
   */
  public void setDefaultBreaks(Double[] defaultBreaks) {
    // The array reference itself is forwarded. This class makes no clone of it.
    delegate.setDefaultBreaks(defaultBreaks);
  }

  /**
   * Indicates which facilities will NOT have service areas generated for them.
   *
   * @return An array of Strings.
   */
  public String[] getExcludeSourcesFromPolygons() {
    // Returns the delegate's array as it is. The entries are strings, and this class does no
    // lookup or validation on them.
    return delegate.getExcludeSourcesFromPolygons();
  }

  /**
   * Sets the facilities for which service areas are not generated.
   *
   * @param excludeSourcesFromPolygons An array of Strings.
   */
  public void setExcludeSourcesFromPolygons(
      String[] excludeSourcesFromPolygons) {
    // Forwarded without copying or checking. A null or empty array is accepted here like any other
    // value.
    delegate.setExcludeSourcesFromPolygons(excludeSourcesFromPolygons);
  }

  /**
   * Indicates whether time or distance ranges having the same values in neighboring service areas are
   * merged to create a unique larger service area bounded by a single line.
   * true - same cutoff time and distance ranges near one another merge to create bigger polygons around the grouped facilities.
   * false - individual travel times or distances are always respected.
   *
   * @return A Boolean reference.
   */
  public Boolean getMergeSimilarPolygonRanges() {
    // The return type is a Boolean reference rather than a primitive, so it can represent a null
    // state apart from an explicit true or false.
    return delegate.getMergeSimilarPolygonRanges();
  }

  /**
   * Sets the values for merging similar polygon ranges.
   *
   * @param mergeSimilarPolygonRanges A Boolean reference.
   */
  public void setMergeSimilarPolygonRanges(Boolean mergeSimilarPolygonRanges) {
    // Accepts null as well as true and false. The value is forwarded without a default being
    // substituted.
    delegate.setMergeSimilarPolygonRanges(mergeSimilarPolygonRanges);
  }

  /**
   * Gets the detail of the generated polygon geometries for the service areas.
   *
   * @return A NAOutputPolygon reference.
   */
  public NAOutputPolygon getOutputPolygons() {
    // Reads the polygon detail level held by the delegate. No fallback is chosen in this class
    // when none was set.
    return delegate.getOutputPolygons();
  }

  /**
   * Sets the output geometry detail for the polygon features.
   *
   * @param outputPolygons A NAOutputPolygon value.
   */
  public void setOutputPolygons(NAOutputPolygon outputPolygons) {
    // Forwarded unchanged. This setting is a separate delegate property from the one set by
    // setOutputLines, so changing one leaves the other as it was.
    delegate.setOutputPolygons(outputPolygons);
  }

  /**
   * Gets a value indicating whether to allow service area line features to overlap with
   * other service area line features in a service area polygon.
   *
   * @return A Boolean reference.
   */
  public Boolean getOverlapLines() {
    // Like the other overlap and split flags, this is a Boolean reference and can carry null as
    // well as true and false.
    return delegate.getOverlapLines();
  }

  /**
   * Sets a value indicating whether to allow service area line features to overlap with
   * other service area line features in a service area polygon.
   *
   * @param overlapLines  A Boolean reference.
   */
  public void setOverlapLines(Boolean overlapLines) {
    delegate.setOverlapLines(overlapLines);
  }

  /**
   * Gets a value indicating whether to allow service area polygon features
   * to overlap with other service area polygon features for different facilities.
   *
   * @return A Boolean reference.
   */
  public Boolean getOverlapPolygons() {
    // Concerns polygons of different facilities, whereas getOverlapLines governs line features.
    // The two flags are stored and read independently.
    return delegate.getOverlapPolygons();
  }

  /**
   * Sets a value indicating whether to allow service area polygon features
   * to overlap with other service area polygon features for different facilities.
   *
   * @param overlapPolygons A Boolean reference.
   */
  public void setOverlapPolygons(Boolean overlapPolygons) {
    delegate.setOverlapPolygons(overlapPolygons);
  }

  /**
   * Gets a value indicating whether to split service area line features
   * at the location where the cutoff values are reached.
   *
   * @return A Boolean reference.
   */
  public Boolean getSplitLinesAtBreaks() {
    // Works together with the default breaks. With breaks {5.0, 10.0}, a true value asks for lines
    // to be cut where the 5 and 10 cutoffs are reached.
    return delegate.getSplitLinesAtBreaks();
  }

  /**
   * Sets a value indicating whether to split service area line features
   * at the location where the cutoff values are reached.
   *
   * @param splitLinesAtBreaks A Boolean reference.
   */
  public void setSplitLinesAtBreaks(Boolean splitLinesAtBreaks) {
    delegate.setSplitLinesAtBreaks(splitLinesAtBreaks);
  }

  /**
   * Gets a value indicating whether to split service area polygons
   * at the location where the cutoff values are reached.
   *
   * @return A Boolean reference.
   */
  public Boolean getSplitPolygonsAtBreaks() {
    // The polygon counterpart of getSplitLinesAtBreaks. The two flags are independent, so lines
    // may be split while polygons are not, or the other way round.
    return delegate.getSplitPolygonsAtBreaks();
  }

  /**
   * Sets a value indicating whether to split service area polygons
   * at the location where the cutoff values are reached.
   *
   * @param splitPolygonsAtBreaks A Boolean reference.
   */
  public void setSplitPolygonsAtBreaks(Boolean splitPolygonsAtBreaks) {
    delegate.setSplitPolygonsAtBreaks(splitPolygonsAtBreaks);
  }

  /**
   * Gets a value indicating whether to trim service area polygons.
   *
   * @return A Boolean reference.
   */
  public Boolean getTrimOuterPolygon() {
    // Read from the delegate independently of the trim distance and its units. Those are two
    // further properties that this class never links to the flag.
    return delegate.getTrimOuterPolygon();
  }

  /**
   * Sets a value indicating whether to trim service area polygons.
   *
   * @param trimOuterPolygon A Boolean reference.
   */
  public void setTrimOuterPolygon(Boolean trimOuterPolygon) {
    delegate.setTrimOuterPolygon(trimOuterPolygon);
  }

  /**
   * Gets the distance value used for trimming street ends in a service area polygon.
   * Units are specified by the TrimPolygonDistanceUnits.
   */
  public Double getTrimPolygonDistance() {
    // The number means something only together with getTrimPolygonDistanceUnits. The two are kept
    // as separate delegate properties, and no conversion between units happens here.
    return delegate.getTrimPolygonDistance();
  }

  /**
   * Sets the distance value used for trimming street ends in a service area polygon.
   * Units are specified by the TrimPolygonDistanceUnits.
   */
  public void setTrimPolygonDistance(Double trimPolygonDistance) {
    // Changing the units later does not rescale this number here. A distance of 100 keeps the
    // value 100 whatever unit is set afterwards.
    delegate.setTrimPolygonDistance(trimPolygonDistance);
  }

  /**
   * Gets the units for the TrimPolygonDistance property.
   */
  public Unit.EsriUnit getTrimPolygonDistanceUnits() {
    return delegate.getTrimPolygonDistanceUnits();
  }

  /**
   * Sets the units for the TrimPolygonDistance property.
   */
  public void setTrimPolygonDistanceUnits(
      Unit.EsriUnit trimPolygonDistanceUnits) {
    // Forwarded unchanged. The trim distance already stored is not touched when the units change.
    delegate.setTrimPolygonDistanceUnits(trimPolygonDistanceUnits);
  }

  /**
   * Indicates whether facilities are returned in the results.
   *
   * @return Boolean.
   */
  public boolean isReturnFacilities() {
    // Unlike most flags in this class, this one is a primitive boolean, so it can never be null
    // here.
    return delegate.isReturnFacilities();
  }

  /**
   * Sets whether facilities are returned in the results.
   *
   * @param returnFacilities Boolean.
   */
  public void setReturnFacilities(boolean returnFacilities) {
    delegate.setReturnFacilities(returnFacilities);
  }

  /**
   * Gets the time-of-day for the beginning of the analysis.
   * Time-of-day is a Long object that represents time measured as a UNIX time stamp.
   *
   * @return A Long reference.
   */
  public Long getTimeOfDay() {
    // The boxed Long return type allows null, unlike a primitive long.
    return delegate.getTimeOfDay();
  }

  /**
   * Sets the time-of-day for the beginning of the analysis.
   * Time-of-day is a Long object that represents time measured as a UNIX time stamp,
   * the number of milliseconds since January 1, 1970, 0:00 GMT.
   *
   * @param timeOfDay       A Long reference
   */
  public void setTimeOfDay(Long timeOfDay) {
    // Forwarded unchanged with no conversion. Because the value is in milliseconds, two start
    // times one hour apart differ by 3,600,000.
    delegate.setTimeOfDay(timeOfDay);
  }

  /**
   * Gets a value indicating whether the service area flows toward a facility or away from a facility.
   *
   * @return A NATravelDirection value.
   */
  public NATravelDirection getTravelDirection() {
    // Returns the direction enum held by the delegate. No default is applied in this class.
    return delegate.getTravelDirection();
  }

  /**
   * Sets a value indicating whether the service area flows toward a facility or away from a facility.
   */
  public void setTravelDirection(NATravelDirection travelDirection) {
    delegate.setTravelDirection(travelDirection);
  }

  /**
   * Gets a list of point barrier features.
   */
  @Override
  public NAFeatures getPointBarriers() {
    // Overrides the NATaskParameters accessor so the barriers come from the delegate, whichever
    // declared type the caller uses for this object.
    return delegate.getPointBarriers();
  }

  /**
   * Sets a list of point barrier features to be used during analysis.
   */
  @Override
  public void setPointBarriers(NAFeatures barriers) {
    // Forwarded without copy or check. The same override pattern applies to the polyline and
    // polygon barrier accessors below.
    delegate.setPointBarriers(barriers);
  }

  /**
   * Gets a list of polyline barrier features.
   */
  @Override
  public NAFeatures getPolylineBarriers() {
    return delegate.getPolylineBarriers();
  }

  /**
   * Sets a list of polyline barrier features.
   */
  @Override
  public void setPolylineBarriers(NAFeatures polylineBarriers) {
    delegate.setPolylineBarriers(polylineBarriers);
  }

  /**
   * Gets a list of polygon barrier features.
   */
  @Override
  public NAFeatures getPolygonBarriers() {
    return delegate.getPolygonBarriers();
  }

  /**
   * Sets a list of polygon barrier features.
   */
  @Override
  public void setPolygonBarriers(NAFeatures polygonBarriers) {
    delegate.setPolygonBarriers(polygonBarriers);
  }

  /**
   * Gets an array of AttributeParameterValue objects.
   */
  @Override
  public AttributeParameterValue[] getAttributeParameterValues() {
    // Returns the delegate's array as it is. Each entry is an AttributeParameterValue object.
    return delegate.getAttributeParameterValues();
  }

  /**
   * Sets an array of attribute parameter values from the network.
   *
   * @param attributeParameterValues An array of AttributeParameterValue
   *                                 objects.
   */
  @Override
  public void setAttributeParameterValues(
      AttributeParameterValue[] attributeParameterValues) {
    delegate.setAttributeParameterValues(attributeParameterValues);
  }

  /**
   * Indicates whether to return point barriers in the analysis results.
   * True - returns point barriers.
   * False - does not return point barriers.
   */
  @Override
  public boolean isReturnPointBarriers() {
    // A primitive boolean, so an unset state cannot be returned as null. The same holds for the
    // polyline and polygon barrier flags below.
    return delegate.isReturnPointBarriers();
  }

  /**
   * Sets whether to return point barriers in the analysis results.
   */
  @Override
  public void setReturnPointBarriers(boolean returnPointBarriers) {
    delegate.setReturnPointBarriers(returnPointBarriers);
  }

  /**
   * Indicates whether to return polyline barriers in the analysis results.
   * True - returns polyline barriers.
   * False - does not return polyline barriers.
   */
  @Override
  public boolean isReturnPolylineBarriers() {
    return delegate.isReturnPolylineBarriers();
  }

  /**
   * Sets whether to return polyline barriers in the analysis results.
   */
  @Override
  public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
    delegate.setReturnPolylineBarriers(returnPolylineBarriers);
  }

  /**
   * Indicates whether to return polygon barriers in the analysis results.
   * True - returns polygon barriers.
   * False - does not return polygon barriers.
   */
  @Override
  public boolean isReturnPolygonBarriers() {
    return delegate.isReturnPolygonBarriers();
  }

  /**
   * Sets whether to return polygon barriers in the analysis results.
   */
  @Override
  public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
    delegate.setReturnPolygonBarriers(returnPolygonBarriers);
  }


  /**
   * Gets the output spatial reference of the analysis results.
   */
  @Override
  public SpatialReference getOutSpatialReference() {
    // Overrides the inherited getter so the spatial reference is read from the delegate.
    return delegate.getOutSpatialReference();
  }

  /**
   * Sets the output spatial reference of the analysis results.
   */
  @Override
  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    delegate.setOutSpatialReference(outSpatialReference);
  }

  /**
   * Gets the detail of the output polyline geometries.
   *
   * @return A NAOutputLine value.
   */
  @Override
  public NAOutputLine getOutputLines() {
    // Line detail is a separate delegate property from the polygon detail set through
    // setOutputPolygons.
    return delegate.getOutputLines();
  }

  /**
   * Sets the detail of the output polyline geometries.
   */
  @Override
  public void setOutputLines(NAOutputLine outputLines) {
    delegate.setOutputLines(outputLines);
  }

  /**
   * Gets the list of cost attributes to accumulate during analysis.
   */
  @Override
  public String[] getAccumulateAttributeNames() {
    // The names are forwarded as a plain array. This class does not check them against
    // setImpedanceAttributeName or each other.
    return delegate.getAccumulateAttributeNames();
  }

  /**
   * Sets the list of cost attributes to accumulate during analysis.
   */
  @Override
  public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
    delegate.setAccumulateAttributeNames(accumulateAttributeNames);
  }

  /**
   * Gets the name of the attribute that determines the impedance of the underlying network dataset.
   *
   * @return A String.
   */
  @Override
  public String getImpedanceAttributeName() {
    return delegate.getImpedanceAttributeName();
  }

  /**
   * Sets the name of the attribute that determines the impedance of the underlying network dataset.
   */
  @Override
  public void setImpedanceAttributeName(String impedanceAttributeName) {
    // Forwarded as a plain string. No check against the network's attribute list happens here.
    delegate.setImpedanceAttributeName(impedanceAttributeName);
  }

  /**
   * Gets the list of network restrictions to be honored during the analysis.
   */
  @Override
  public String[] getRestrictionAttributeNames() {
    return delegate.getRestrictionAttributeNames();
  }

  /**
   * Sets the list of network restrictions to be honored during the analysis.
   */
  @Override
  public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
    // Forwarded without copy or duplicate check. An empty or null array is passed on as it is.
    delegate.setRestrictionAttributeNames(restrictionAttributeNames);
  }

  /**
   * Gets the types of U-turns that can be made at junctions.
   */
  @Override
  public UTurnRestriction getRestrictUTurns() {
    return delegate.getRestrictUTurns();
  }

  /**
   * Sets the types of U-turns that can be made at junctions.
   */
  @Override
  public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
    // Stores the UTurnRestriction value in the delegate without substitution.
    delegate.setRestrictUTurns(restrictUTurns);
  }

  /**
   * Indicates whether hierarchy is used when the analysis is performed.
   * True - hierarchy will be used when finding the shortest paths.
   * False- hierarchy is ignored when finding the shortest paths.
   */
  @Override
  public Boolean getUseHierarchy() {
    // A Boolean reference, so null can pass through alongside true and false.
    return delegate.getUseHierarchy();
  }

  /**
   * Sets whether hierarchy is used when the analysis is performed.
   */
  @Override
  public void setUseHierarchy(Boolean useHierarchy) {
    delegate.setUseHierarchy(useHierarchy);
  }

  /**
   * Gets the precision of the output geometry after generalization.
   * The units are defined by the OutputGeometryPrecisionUnits parameter.
   */
  @Override
  public Double getOutputGeometryPrecision() {
    // The number is interpreted in the unit returned by getOutputGeometryPrecisionUnits. Setting
    // 10 with one unit and then changing the unit keeps 10 as the stored number.
    return delegate.getOutputGeometryPrecision();
  }

  /**
   * Sets the precision of the output geometry after generalization.
   */
  @Override
  public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
    delegate.setOutputGeometryPrecision(outputGeometryPrecision);
  }

  /**
   * Indicates whether to return a Z value for each vertex of the output polygon, line, or point.
   * True - return z-values for the output geometry.
   * False- do not return z-values for the output geometry.
   */
  @Override
  public boolean isReturnZ() {
    // A primitive boolean forwarded from the delegate, so it has no null state.
    return delegate.isReturnZ();
  }

  /**
   * Sets whether to return a Z value for each vertex of the output polygon, line, or point.
   */
  @Override
  public void setReturnZ(boolean returnZ) {
    delegate.setReturnZ(returnZ);
  }

  /**
   * Gets the x,y coordinate precision units of the OutputGeometryPrecision parameter.
   */
  @Override
  public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
    return delegate.getOutputGeometryPrecisionUnits();
  }

  /**
   * Sets the x,y coordinate precision units of the OutputGeometryPrecision parameter.
   */
  @Override
  public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnit) {
    // Forwarded unchanged. The precision number already stored is not converted.
    delegate.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnit);
  }

  /**
   * Package-private access to the live delegate. Callers get the very object that every accessor
   * writes to, so values set later are visible through it as well.
   */
  ServiceAreaInfo getDelegate() {
    return delegate;
  }
}
