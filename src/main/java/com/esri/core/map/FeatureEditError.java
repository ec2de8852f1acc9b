package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class provides information about an error for a particular feature.
 */
public class FeatureEditError implements Serializable {

  private static final long serialVersionUID = 1L;

  int code;

  String description;

  FeatureEditError() {
  }

  public FeatureEditError(int errCode, String errorDescription) {
    this.description = errorDescription;
    this.code = errCode;
  }

  /**
   * Returns code for the type of error.
   * 
   * @return the error code.
   */
  public int getCode() {
    return code;
  }

  /**
   * Returns a description of the error.
   * 
   * @return the description of the error.
   */
  public String getDescription() {
    return description;
  }

  public static FeatureEditError fromJson(JsonParser jp) throws Exception {
    if (jp.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    FeatureEditError result = new FeatureEditError();

    while (jp.nextToken() != JsonToken.END_OBJECT) {

      String name = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

      if ("code".equals(name)) {
        result.code = jp.getIntValue();
      } else if ("description".equals(name)) {
        result.description = jp.getText();
      } else {
        jp.skipChildren();
      }
    }

    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("FeatureEditError [code=");
    builder.append(code);
    builder.append(", description=");
    builder.append(description);
    builder.append("]");
    return builder.toString();
  }
}
