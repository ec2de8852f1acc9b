/*
 * Holds the filter and output options of a feature query and forwards every getter and setter to
 * one QueryParams object created with the Query. QueryTask reads that object through getDelegate
 * and passes it to FeatureQueryTask, so the settings travel as the delegate, not as this wrapper.
 * Ordering, statistics and grouping can be set here but have no getter in this class.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.query.QueryParams;
import com.esri.core.tasks.SpatialRelationship;

import java.util.Map;

/**
 * This class is used to pass parameters to QueryTask.
 *
 */
public class Query {

  /**
   * Created once and never reassigned, so every accessor and QueryTask act on the same
   * QueryParams.
   */
  private QueryParams delegate = new QueryParams();

  /**
   * Returns the live delegate, not a copy. FeatureQueryTask receives this same object from
   * QueryTask.
   */
  QueryParams getDelegate() {
    return delegate;
  }

  /**
   * Gets a where clause for the query filter.
   *
   * @return The SQL query String.
   */
  public String getWhere() {
    return delegate.getWhere();
  }

  /**
   * Sets a where clause for the query filter.
   *
   * @param where An SQL query string.
   */
  public void setWhere(String where) {
    // Passed on unchanged. The SQL text is not parsed or checked in this class.
    delegate.setWhere(where);
  }

  /**
   * Gets text to perform on a simple query against a single text field.
   *
   * @return The text String.
   */
  public String getText() {
    return delegate.getText();
  }

  /**
   * Sets text to perform on a simple query against a single text field.
   *
   * @param text A String to perform simple query on.
   */
  public void setText(String text) {
    delegate.setText(text);
  }

  /**
   * Gets the geometry to apply as the spatial filter.
   *
   * @return the input geometry
   */
  public Geometry getGeometry() {
    return delegate.getGeometry();
  }

  /**
   * Sets the geometry to apply as the spatial filter.
   *
   * @param geometry the input geometry
   */
  public void setGeometry(Geometry geometry) {
    // The geometry is forwarded with no copy made here. It is paired with the relationship from
    // setSpatialRelationship and the reference from setInSpatialReference.
    delegate.setGeometry(geometry);
  }

  /**
   * Returns the relationship stored in the delegate, which is paired with the filter geometry from
   * setGeometry.
   */
  public SpatialRelationship getSpatialRelationship() {
    return delegate.getSpatialRelationship();
  }

  /**
   * Sets the spatial relationship to apply against the input geometry for the
   * spatial filter.
   *
   * @param spatialRel the spatial relationship
   */
  public void setSpatialRelationship(SpatialRelationship spatialRel) {
    delegate.setSpatialRelationship(spatialRel);
  }

  /**
   * Gets the out spatial reference for the returned geometry.
   *
   * @return the out spatial reference
   */
  public SpatialReference getOutSpatialReference() {
    return delegate.getOutSpatialReference();
  }

  /**
   * Sets the out spatial reference for the returned geometry.
   *
   * @param outSR the out spatial reference
   */
  public void setOutSpatialReference(SpatialReference outSR) {
    delegate.setOutSpatialReference(outSR);
  }

  /**
   * Gets the in spatial reference for geometry.
   *
   * @return the in spatial reference
   */
  public SpatialReference getInSpatialReference() {
    return delegate.getInSpatialReference();
  }

  /**
   * Sets the in spatial reference for geometry.
   *
   * @param inSR the in spatial reference
   */
  public void setInSpatialReference(SpatialReference inSR) {
    // Describes the spatial reference of the filter geometry, as opposed to
    // setOutSpatialReference, which applies to returned geometry.
    delegate.setInSpatialReference(inSR);
  }

  /**
   * Specifies whether or not to return feature geometry with the attributes.
   * True returns feature geometry; false does not.
   *
   * @param returnGeometry
   */
  public void setReturnGeometry(boolean returnGeometry) {
    delegate.setReturnGeometry(returnGeometry);
  }

  /**
   * Checks if return geometry is set.
   */
  public boolean isReturnGeometry() {
    return delegate.isReturnGeometry();
  }

  /**
   * Sets the out fields to be included with the results.
   *
   * @param outFields can be a specified list of field names or "*" for all fields
   *                  to be returned.
   */
  public void setOutFields(String[] outFields) {
    // The array is forwarded as given. A single entry "*" requests all fields, while a list such
    // as {"NAME","POP"} restricts the output.
    delegate.setOutFields(outFields);
  }

  /**
   * Gets the out fields.
   *
   * @return String[]
   */
  public String[] getOutFields() {
    return delegate.getOutFields();
  }

  /**
   * Sets objectIds to perform the query on.
   *
   * @param objectIds an array of objectIds
   */
  public void setObjectIds(int[] objectIds) {
    // Forwarded as it is, with no copy or duplicate check in this class.
    delegate.setObjectIds(objectIds);
  }

  /**
   * Gets the objectIds.
   *
   * @return int[]
   */
  public int[] getObjectIds() {
    return delegate.getObjectIds();
  }

  /**
   * If true, only object IDs will be returned.
   *
   * @param returnIdsOnly
   */
  public void setReturnIdsOnly(boolean returnIdsOnly) {
    delegate.setReturnIdsOnly(returnIdsOnly);
  }

  /**
   * Checks if return ids only is set.
   */
  public boolean isReturnIdsOnly() {
    return delegate.isReturnIdsOnly();
  }

  /**
   * Sets the maximum offset value for the query to be performed. This function
   * provides a means to reduce the complexity of query geometry results.
   *
   * @param maxAllowableOffset
   */
  public void setMaxAllowableOffset(double maxAllowableOffset) {
    // A primitive double, so it has no null state. The value is forwarded unchanged.
    delegate.setMaxAllowableOffset(maxAllowableOffset);
  }

  /**
   * Gets the max allowable offset.
   *
   * @return double
   */
  public double getMaxAllowableOffset() {
    return delegate.getMaxAllowableOffset();
  }

  /**
   * Gets the max features.
   *
   * @return integer
   */
  public int getMaxFeatures() {
    return delegate.getMaxFeatures();
  }

  /**
   * Sets maxFeatures.
   *
   * @param maxFeatures an integer specifying the maximum number of results to be
   *                    returned by the query
   */
  public void setMaxFeatures(int maxFeatures) {
    delegate.setMaxFeatures(maxFeatures);
  }

  /**
   * Sets the field names and ordering values for results.
   *
   * @param orderByFields a map where key is the field name and value is
   *                      orderByField object.
   */
  public void setOrderByFields(Map<String, OrderByFields> orderByFields) {
    // This class has no matching getter. The map is forwarded as given.
    delegate.setOrderByFields(orderByFields);
  }

  /**
   * Calculates value(s) based on a specified statistic, and (optionally)
   * grouping the results by one or more fields.
   *
   * @param outStatistics array of statistical definition objects
   */
  public void setOutStatistics(OutStatistics[] outStatistics) {
    // Each entry is an OutStatistics whose toJson returns null when it is empty. The array is
    // forwarded here without filtering out such entries.
    delegate.setOutStatistics(outStatistics);
  }

  /**
   * The fieldNames parameter of a groupByFieldsForStatistics property can be
   * used only in combination with an outStatistics parameter.
   *
   * @param fieldNames an array of one or more fields on which the features are
   *                   grouped for calculating statistics.
   */
  public void setGroupByFieldsForStatistics(String[] fieldNames) {
    // Forwarded as given. This class does not check that setOutStatistics has also been called.
    delegate.setGroupByFieldsForStatistics(fieldNames);
  }

  /**
   * Specifies whether or not to return Z values for each vertex in the output geometry.
   * This only applies when the query parameter <i>returnGeometry</i> is <b>true</b>.
   *
   */
  public boolean isReturnZ() {
    // Read from the delegate. The flag is stored separately from isReturnGeometry, so it can be
    // true even when geometry is off.
    return delegate.isReturnZ();
  }

  /**
   * Specifies whether or not to return Z values for each vertex in the output geometry.
   * This only applies when the query parameter <i>returnGeometry</i> is <b>true</b>.
   *
   * @param returnZ <b>true</b>/<b>false</b>
   */
  public void setReturnZ(boolean returnZ) {
    delegate.setReturnZ(returnZ);
  }

  /**
   * Specifies whether or not to return measure values for each vertex in the output geometry.
   * This only applies when the query parameter <i>returnGeometry</i> is <b>true</b>.
   *
   */
  public boolean isReturnM() {
    return delegate.isReturnM();
  }

  /**
   * Specifies whether or not to return measure values for each vertex in the output geometry.
   * This only applies when the query parameter <i>returnGeometry</i> is <b>true</b>.
   *
   * @param returnM <b>true</b>/<b>false</b>
   */
  public void setReturnM(boolean returnM) {
    // Stored separately from the return-geometry flag, like setReturnZ, so this call leaves that
    // flag unchanged.
    delegate.setReturnM(returnM);
  }

}
