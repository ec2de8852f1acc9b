/*
 * Holds a named numeric range with a minimum and a maximum. It is built either directly or from a
 * two-number JSON array by fromJson.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RangeDomain extends Domain {

  private static final long serialVersionUID = 1L;

  private double minValue;
  private double maxValue;

  public RangeDomain(String domainName, double minValue, double maxValue) {
    this.domainName = domainName;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public RangeDomain() {

  }

  public double getMinValue() {
    return minValue;
  }

  public double getMaxValue() {
    return maxValue;
  }

  @Override
  public String toString() {
    return "RangeDomain: [ domainName:" + domainName + ", minValue:"
        + minValue + ", maxValue:" + maxValue + " ]";
  }

  /**
   * Expects the parser on the array's opening bracket and returns null otherwise. Each loop pass
   * reads two numbers, first the minimum and then the maximum, so [0, 100] gives min 0 and max
   * 100.
   */
  public static RangeDomain fromJson(final JsonParser parser) throws Exception {
    final RangeDomain domain = new RangeDomain();
    if (parser.getCurrentToken() != JsonToken.START_ARRAY)
      return null;
    while (parser.nextToken() != JsonToken.END_ARRAY) {
      domain.minValue = parser.getDoubleValue();
      parser.nextToken();
      domain.maxValue = parser.getDoubleValue();
    }

    return domain;
  }
}
