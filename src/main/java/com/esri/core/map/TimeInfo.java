/*
 * Reads a layer's time settings from a JSON object and exposes them only through getters: field
 * names, a time extent, a time reference, a suggested interval with its unit, and export options.
 * fromJson walks the object's fields and hands the nested objects to TimeReference.fromJson and
 * TimeOptions.fromJson. Those methods leave the parser on their own closing brace, so the loop can
 * move on to the next field. equals, hashCode and toString cover every field.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines time information available in dynamic layers.
 */
public class TimeInfo {

  private String startTimeField;
  private String endTimeField;
  private String trackIdField;
  private TimeExtent timeExtent;
  private TimeReference timeReference;
  private int timeInterval;
  /**
   * Starts as Unknown and keeps that value when the JSON lacks the key or gives null for it.
   */
  private TimeOptions.Units timeIntervalUnits = TimeOptions.Units.Unknown;
  private TimeOptions exportOptions;

  /**
   * Returns the field used as the start time field.
   */
  public String getStartTimeField() {
    return startTimeField;
  }

  /**
   * Returns the field used as the end time field.
   */
  public String getEndTimeField() {
    return endTimeField;
  }

  /**
   * Returns the field used as the track Id field.
   */
  public String getTrackIdField() {
    return trackIdField;
  }

  /**
   * Returns the time extent queryable for this layer.
   */
  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

  /**
   * Returns the clients reference to time zone and daylight saving time.
   */
  public TimeReference getTimeReference() {
    return timeReference;
  }

  /**
   * Returns a suggested time interval for this layer.
   */
  public int getTimeInterval() {
    return timeInterval;
  }

  /**
   * Returns the unit of the timeInterval property.
   */
  public TimeOptions.Units getTimeIntervalUnits() {
    return timeIntervalUnits;
  }

  /**
   * Returns time options specified when exporting map images.
   */
  public TimeOptions getExportOptions() {
    return exportOptions;
  }

  public static TimeInfo fromJson(JsonParser parser)
      throws JsonParseException, IOException {
    // The parser must already sit on the object's opening brace; any other token returns null
    // without reading.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    TimeInfo timeInfo = new TimeInfo();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      // Each pass reads a field name and then steps onto its value, so every branch below starts
      // on the value token.
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("startTimeField".equals(key))
        timeInfo.startTimeField = parser.getText();
      else if ("endTimeField".equals(key))
        timeInfo.endTimeField = parser.getText();
      else if ("trackIdField".equals(key)) {
        // As for timeReference, timeInterval and timeIntervalUnits, a JSON null leaves the field
        // at its default.
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
          timeInfo.trackIdField = parser.getText();
      }
      else if ("timeExtent".equals(key)) {
        // The extent is read as an array of epoch milliseconds, and only an array of exactly two
        // values sets it. For [1000, 2000], start is 1000 ms and end is 2000 ms; any other length
        // leaves the extent null.
        long[] timeExtent = JsonUtils.readLongArray(parser);

        if (timeExtent != null && timeExtent.length == 2) {
          // new GregorianCalendar uses the default time zone and locale; only the instant comes
          // from the JSON.
          Calendar startDate = new GregorianCalendar();
          Calendar endDate = new GregorianCalendar();

          startDate.setTimeInMillis(timeExtent[0]);
          endDate.setTimeInMillis(timeExtent[1]);

          timeInfo.timeExtent = new TimeExtent(startDate, endDate);
        }
      }
      else if ("timeReference".equals(key))
      {
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
          timeInfo.timeReference = TimeReference.fromJson(parser);
      }
      else if ("timeInterval".equals(key))
      {
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
          timeInfo.timeInterval = parser.getIntValue();
      }
      else if ("timeIntervalUnits".equals(key))
      {
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
          timeInfo.timeIntervalUnits = TimeOptions.Units.fromString(parser.getText());
      }
      else if ("exportOptions".equals(key))
        timeInfo.exportOptions = TimeOptions.fromJson(parser);
      else
        parser.skipChildren();
    }

    return timeInfo;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TimeInfo other = (TimeInfo) obj;
    if (startTimeField == null ? other.startTimeField != null : !startTimeField.equals(other.startTimeField))
      return false;
    if (endTimeField == null ? other.endTimeField != null : !endTimeField.equals(other.endTimeField))
      return false;
    if (trackIdField == null) {
      if (other.trackIdField != null)
        return false;
    }
    else if (!trackIdField.equals(other.trackIdField))
      return false;
    if (timeExtent == null) {
      if (other.timeExtent != null)
        return false;
    }
    else if (!timeExtent.equals(other.timeExtent))
      return false;
    if (timeReference == null) {
      if (other.timeReference != null)
        return false;
    }
    else if (!timeReference.equals(other.timeReference))
      return false;
    if (timeInterval != other.timeInterval)
      return false;
    if (timeIntervalUnits != other.timeIntervalUnits)
      return false;
    if (exportOptions == null) {
      if (other.exportOptions != null)
        return false;
    }
    else if (!exportOptions.equals(other.exportOptions))
      return false;
    return true;
  }

  /**
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds each field in with the usual multiply-by-31 scheme and counts null as 0, so equal
    // objects give equal hashes.
    result = prime
        * result
        + ((startTimeField == null) ? 0 : startTimeField
            .hashCode());
    result = prime
        * result
        + ((endTimeField == null) ? 0 : endTimeField
            .hashCode());
    result = prime
        * result
        + ((trackIdField == null) ? 0 : trackIdField
            .hashCode());
    result = prime
        * result
        + ((timeExtent == null) ? 0 : timeExtent
            .hashCode());
    result = prime
        * result
        + ((timeReference == null) ? 0 : timeReference
            .hashCode());
    result = prime * result
        + timeInterval;
    result = prime
        * result
        + ((timeIntervalUnits == null) ? 0 : timeIntervalUnits
            .hashCode());
    result = prime
        * result
        + ((exportOptions == null) ? 0 : exportOptions
            .hashCode());
    return result;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Prints every field in declaration order; nested objects use their own toString, so the time
    // extent shows as millisecond counts.
    StringBuilder str = new StringBuilder();

    str.append("TimeInfo [startTimeField=");
    str.append(startTimeField);
    str.append(", ");
    str.append("endTimeField=");
    str.append(endTimeField);
    str.append(", ");
    str.append("trackIdField=");
    str.append(trackIdField);
    str.append(", ");
    str.append("timeExtent=");
    str.append(timeExtent);
    str.append(", ");
    str.append("timeReference=");
    str.append(timeReference);
    str.append(", ");
    str.append("timeInterval=");
    str.append(timeInterval);
    str.append(", ");
    str.append("timeIntervalUnits=");
    str.append(timeIntervalUnits);
    str.append(", ");
    str.append("exportOptions=");
    str.append(exportOptions);
    return str.toString();
  }
}
