/*
 * Holds a time zone name and a daylight-saving flag, and is filled only by fromJson from a JSON
 * object.
 */
package com.esri.core.map;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The time reference defines the reference to time zone and daylight saving
 * time.
 */
public class TimeReference {

  private String timeZone;
  private boolean respectsDaylightSaving;

  /**
   * Returns a string representing time zone information name.
   */
  public String getTimeZone() {
    return this.timeZone;
  }

  /**
   * Returns true if daylight saving time is respected.
   */
  public boolean respectsDaylightSaving() {
    return this.respectsDaylightSaving;
  }

  public static TimeReference fromJson(JsonParser parser)
      throws JsonParseException, IOException {
    // Starts on the object's opening brace, reads timeZone and respectsDaylightSaving, and skips
    // any other key along with its nested values. It stops on the closing brace so the calling
    // parser loop can continue. A missing flag stays false.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    TimeReference reference = new TimeReference();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      parser.getCurrentName();
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("timeZone".equals(key))
        reference.timeZone = parser.getText();
      else if ("respectsDaylightSaving".equals(key))
        reference.respectsDaylightSaving = parser.getBooleanValue();
      else
        parser.skipChildren();
    }

    return reference;
  }
}
