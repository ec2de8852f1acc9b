/*
 * Holds the options of a related-records query in one RelatedQueryParams delegate: source object
 * ids, relationship id, output fields, geometry settings and a definition expression. Every
 * accessor forwards to that delegate, and QueryTask hands it through getDelegate to
 * RelatedQueryTask.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.service.query.RelatedQueryParams;

/**
 * This class is used to pass parameters to the QueryTask.
 *
 */
public class QueryRelatedRecordsParameters {

  /**
   * Created with the object and never reassigned, so every setter writes into the same
   * RelatedQueryParams.
   */
  private RelatedQueryParams delegate = new RelatedQueryParams();
  

  /**
   * Returns the live delegate rather than a copy. RelatedQueryTask receives this very object.
   */
  RelatedQueryParams getDelegate() {
    return delegate;
  }
  
  /**
   * Sets objectIds to perform the query on.
   *
   * @param objectIds an array of objectIds
   */
  public void setObjectIds(int[] objectIds) {
    // The ids select the source features whose related records are wanted. The array is forwarded
    // with no copy made in this class.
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
   * 
   * Sets the relationship ID for which related records will be returned. 
   * 
   */
  public void setRelationshipId(int id) {
    // A plain int, so there is no null state here. The result map from
    // QueryTask.executeRelationshipQuery is keyed by relationship id.
    delegate.setRelationshipId(id);
  }

  /**
   * 
   * Gets the relationship ID for which related records will be returned. 
   * 
   */
  public int getRelationshipId() {
    return delegate.getRelationshipId();
  }
  
  /**
   * Sets the out fields to be included with the results.
   *
   * @param outFields can be a specified list of field names or "*" for all fields
   *                  to be returned.
   */
  public void setOutFields(String[] outFields) {
    // The array is forwarded as it is. This class does not check the field names.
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
   * Sets the maximum offset value for the query to be performed. This function
   * provides a means to reduce the complexity of query geometry results.
   *
   * @param maxAllowableOffset
   */
  public void setMaxAllowableOffset(double maxAllowableOffset) {
    // A primitive double forwarded unchanged, so it has no null state.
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
   * @param outSpatialReference the out spatial reference
   */
  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    // Forwarded as it is, with no copy made in this class.
    delegate.setOutSpatialReference(outSpatialReference);
  }

  /**
   * Specifies whether or not to return feature geometry from the related records.
   * true returns feature geometry from the related records; false does not.
   *
   * @param returnGeometry
   */
  public void setReturnGeometry(boolean returnGeometry) {
    // Only the delegate's geometry flag changes. The Z and M flags stay as they were.
    delegate.setReturnGeometry(returnGeometry);
  }

  /**
   * Checks if return geometry is set.
   */
  public boolean isReturnGeometry() {
    return delegate.isReturnGeometry();
  }
  
  /**
   * 
   * Sets the definition expression for the join.
   * You can use the definitionExpression to define a where clause
   * for the join.  For example, if you were doing a join between states
   * and counties, you could add "STATE_NAME = 'California'" to the 
   * definitionExpression to only return the counties within California.
   * 
   * @param defintionExpression The definitionExpression
   */
  public void setDefinitionExpression(String defintionExpression){
    // The expression is passed on as a string and is not parsed or checked in this class.
    delegate.setDefinitionExpression(defintionExpression);
  }


  /**
   * 
   * Gets the definition expression for the join.
   * You can use the definitionExpression to define a where clause
   * for the join.
   * 
   * @return The definitionExpression
   */
  public String getDefintionExpression(){
    // Reads back the value stored by setDefinitionExpression, under the getter name
    // getDefintionExpression.
    return delegate.getDefinitionExpression();
  }
  
  /**
   * Specifies whether or not to return Z values for each vertex in the 
   * output geometry.
   * This only applies when the query parameter <b>returnGeometry</b> 
   * is <b>true.</b>
   *
   */
  public boolean isReturnZ() {
    return delegate.isReturnZ();
  }
  
  /**
   * Specifies whether or not to return Z values for each vertex in the 
   * output geometry.
   * This only applies when the query parameter <b>returnGeometry</b> 
   * is <b>true.</b>
   *
   * @param returnZ
   */
  public void setReturnZ(boolean returnZ) {
    // This call does not change the return-geometry setting, so the Z flag alone does not turn
    // geometry on.
    delegate.setReturnZ(returnZ);
  }

  /**
   * Specifies whether or not to return measure values for each vertex in the 
   * output geometry.
   * This only applies when the query parameter <b>returnGeometry</b> 
   * is <b>true.</b>
   */
  public boolean isReturnM() {
    return delegate.isReturnM();
  }
  
  /**
   * Specifies whether or not to return measure values for each vertex in the 
   * output geometry.
   * This only applies when the query parameter <b>returnGeometry</b> 
   * is <b>true.</b>
   * 
   * @param returnM
   */
  public void setReturnM(boolean returnM) {
    // Like setReturnZ, this leaves the return-geometry setting unchanged.
    delegate.setReturnM(returnM);
  }


}
