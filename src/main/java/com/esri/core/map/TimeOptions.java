/*
 * Holds the time settings a layer applies to queries and exported images: whether time is used,
 * whether data accumulate over time, and an offset with its unit. Units maps each enum constant to
 * its service string, and fromJson and toJson convert between those strings and the enum. fromJson
 * reads an object into a new instance. toJson writes the four settings back as an object, and
 * toString returns that JSON.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines time options supported by layers for identify, find, and query
 * operations and when exporting map images.
 */
public class TimeOptions {

  /**
   * unit enumerations
   */
  public enum Units {
    /**
     * Each constant carries the exact string used in the JSON, which getValue, toString and
     * fromString all work from.
     */
    Unknown("esriTimeUnitsUnknown"), Centuries("esriTimeUnitsCenturies"), Decades(
        "esriTimeUnitsDecades"), Years("esriTimeUnitsYears"), Months(
        "esriTimeUnitsMonths"), Weeks("esriTimeUnitsWeeks"), Days(
        "esriTimeUnitsDays"), Hours("esriTimeUnitsHours"), Minutes(
        "esriTimeUnitsMinutes"), Seconds("esriTimeUnitsSeconds"), Milliseconds(
        "esriTimeUnitsMilliseconds");

    private String value;

    private Units(String value) {
      this.value = value;
    }
    
    public String getValue() {
      return this.value;
    }

    /**
     * @see java.lang.Object.toString()
     */
    public String toString() {
      // Returning the service string rather than the constant name means printing shows, for
      // example, esriTimeUnitsDays instead of Days.
      return this.value;
    }

    /**
     * Creates Units from its string representation.
     * 
     * @return a valid Units instance. Otherwise null.
     */
    public static Units fromString(String value) {
      Units units = null;

      // Comparing from the literal side means a null argument simply matches nothing. Any string
      // not listed, including one that differs only in case, leaves units null.
      if ("esriTimeUnitsUnknown".equals(value))
        units = Units.Unknown;
      else if ("esriTimeUnitsCenturies".equals(value))
        units = Units.Centuries;
      else if ("esriTimeUnitsDecades".equals(value))
        units = Units.Decades;
      else if ("esriTimeUnitsYears".equals(value))
        units = Units.Years;
      else if ("esriTimeUnitsMonths".equals(value))
        units = Units.Months;
      else if ("esriTimeUnitsWeeks".equals(value))
        units = Units.Weeks;
      else if ("esriTimeUnitsDays".equals(value))
        units = Units.Days;
      else if ("esriTimeUnitsHours".equals(value))
        units = Units.Hours;
      else if ("esriTimeUnitsMinutes".equals(value))
        units = Units.Minutes;
      else if ("esriTimeUnitsSeconds".equals(value))
        units = Units.Seconds;
      else if ("esriTimeUnitsMilliseconds".equals(value))
        units = Units.Milliseconds;

      return units;
    }
  }

  /**
   * These defaults apply whenever fromJson meets no value for a key: time on, not cumulative,
   * offset 0 in Years.
   */
  private boolean useTime = true;
  private boolean timeDataCumulative = false;
  private int timeOffset;
  private Units timeOffsetUnits = Units.Years;

  /**
   * Returns whether time controls all operations for the layer by default.
   */
  public boolean isUseTime() {
    return this.useTime;
  }

  /**
   * Returns true if the data of this layer are considered cumulative in time.
   */
  public boolean isTimeDataCumulative() {
    return this.timeDataCumulative;
  }

  /**
   * Returns the time offset for the layer data.
   */
  public int getTimeOffset() {
    return this.timeOffset;
  }

  /**
   * Returns the unit of the timeOffset property.
   */
  public Units getTimeOffsetUnits() {
    return this.timeOffsetUnits;
  }

  /**
   * Sets the flag whether time controls all operations for the layer by
   * default.
   */
  public void setUseTime(boolean useTime) {
    this.useTime = useTime;
  }

  /**
   * Sets the flag whether the data of this layer are considered cumulative in
   * time.
   */
  public void setTimeDataCumulative(boolean timeDataCumulative) {
    this.timeDataCumulative = timeDataCumulative;
  }

  /**
   * Sets the time offset for the layer data.
   */
  public void setTimeOffset(int timeOffset) {
    this.timeOffset = timeOffset;
  }

  /**
   * Sets the unit of the timeOffset property.
   */
  public void setTimeOffsetUnits(Units timeOffsetUnits) {
    this.timeOffsetUnits = timeOffsetUnits;
  }

  public static TimeOptions fromJson(JsonParser parser)
      throws JsonParseException, IOException {
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    TimeOptions options = new TimeOptions();

    // Each pass reads a key, moves to its value and reads it. The loop ends on this object's
    // closing brace, which is where a caller such as TimeInfo.fromJson needs the parser to be.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("useTime".equals(key))
        options.useTime = parser.getBooleanValue();
      else if ("timeDataCumulative".equals(key))
        options.timeDataCumulative = parser.getBooleanValue();
      else if ("timeOffset".equals(key)) {
        // A JSON null offset is stored as 0, the same as when the key is missing.
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
          options.timeOffset = 0;
        else
          options.timeOffset = parser.getIntValue();
      }
      else if ("timeOffsetUnits".equals(key))
        options.timeOffsetUnits = Units.fromString(parser.getText());
      else
        parser.skipChildren();
    }

    return options;
  }

  /**
   * Writes one flat object; for the defaults it holds useTime true, timeDataCumulative false,
   * timeOffset 0 and timeOffsetUnits esriTimeUnitsYears.
   */
  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);

    generator.writeStartObject();

    generator.writeBooleanField("useTime", this.useTime);
    generator.writeBooleanField("timeDataCumulative", this.timeDataCumulative);
    generator.writeNumberField("timeOffset", this.timeOffset);
    if (this.timeOffsetUnits != null)
      generator.writeStringField("timeOffsetUnits", this.timeOffsetUnits.getValue());

    generator.writeEndObject();
    // Closing the generator flushes its output into the StringWriter before the text is read.
    generator.close();

    return writer.toString();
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
    TimeOptions other = (TimeOptions) obj;
    if (this.useTime != other.useTime)
      return false;
    if (this.timeDataCumulative != other.timeDataCumulative)
      return false;
    if (this.timeOffset != other.timeOffset)
      return false;
    // Enum constants are singletons, so an identity check is enough for the unit.
    if (this.timeOffsetUnits != other.timeOffsetUnits)
      return false;
    return true;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false. The unit is hashed
    // by its string, which stays the same from one JVM run to the next.
    result = prime * result + (useTime ? 1231 : 1237);
    result = prime * result
        + (timeDataCumulative ? 1231 : 1237);
    result = prime * result + timeOffset;
    result = prime * result
        + (timeOffsetUnits == null ? 0 : timeOffsetUnits.getValue().hashCode());
    return result;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    try {
      return toJson();
    } catch (Exception e) {
      return "";
    }
  }
}
