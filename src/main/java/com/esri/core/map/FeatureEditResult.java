package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provides information on the success or failure of an edit operation. If it is
 * unsuccessful, it provides information about the failure.
 */
public class FeatureEditResult implements Serializable {

  private static final long serialVersionUID = 1L;

  int objectId;
  String globalId;
  boolean success;
  FeatureEditError error;

  /**
   * Returns the object ID.
   * 
   */
  public int getObjectId() {
    return objectId;
  }

  /**
   * Returns the global ID.
   * 
   */
  public String getGlobalId() {
    return globalId;
  }

  /**
   * Indicates a successful feature editing operation.
   * 
   */
  public boolean isSuccess() {
    return success;
  }

  /**
   * Returns the error provided if the editing operation failed.
   * 
   */
  public FeatureEditError getError() {
    return error;
  }

  public static FeatureEditResult fromJson(JsonParser jp) throws Exception {
    if (jp.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    FeatureEditResult result = new FeatureEditResult();

    while (jp.nextToken() != JsonToken.END_OBJECT) {

      String name = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

      if ("objectId".equals(name)) {
        result.objectId = jp.getIntValue();
      } else if ("globalId".equals(name)) {
        result.globalId = jp.getText();
      } else if ("success".equals(name)) {
        result.success = jp.getBooleanValue();
      } else if ("error".equals(name)) {
        result.error = FeatureEditError.fromJson(jp);
      } else {
        jp.skipChildren();
      }
    }

    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("FeatureEditResult [objectId=");
    builder.append(objectId);
    builder.append(", globalId=");
    builder.append(globalId);
    builder.append(", success=");
    builder.append(success);
    builder.append(", error=");
    builder.append(error);
    builder.append("]");
    return builder.toString();
  }
}
