/*
 * Describes one statistic for a query result: its operation type, its source field and its result
 * field name. toJson turns these into a JSON object that holds only the members that are set.
 * equals and hashCode compare the same three members, so definitions behave consistently in sets
 * or as map keys.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.Utils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

/**
 * Statistical Definition.
 * <p/>
 * Use this class to define the statistical operation on a field and a field
 * alias or name in which to store the statistical value.
 */
public class OutStatistics {
  /**
   * toJson writes the constant name in lower case, so STDDEV is sent as "stddev".
   */
  public static enum Type {
    COUNT,
    SUM,
    MIN,
    MAX,
    AVG,
    STDDEV,
    VAR
  }

  Type statisticType;

  String onStatisticField;

  String outStatisticFieldName;

  /**
   * Create a statistic out definition.
   *
   * @param type                   the statistical operation type
   * @param onStatisticField       the field on which the statistic is calculated
   * @param outStatisticFieldName  name to identify the statistics field in the result
   */
  public OutStatistics(Type type, String onStatisticField, String outStatisticFieldName) {
    super();
    statisticType = type;
    this.onStatisticField = onStatisticField;
    this.outStatisticFieldName = outStatisticFieldName;
  }

  public Type getStatisticType() {
    return statisticType;
  }

  public void setStatisticType(Type statisticType) {
    this.statisticType = statisticType;
  }

  public String getOnStatisticField() {
    return onStatisticField;
  }

  public void setOnStatisticField(String onStatisticField) {
    this.onStatisticField = onStatisticField;
  }

  public String getOutStatisticFieldName() {
    return outStatisticFieldName;
  }

  public void setOutStatisticFieldName(String outStatisticFieldName) {
    this.outStatisticFieldName = outStatisticFieldName;
  }

  public boolean isEmpty() {
    // True only when all three members are unset. A definition with just a type, or just a field
    // name, is not empty and still serializes.
    return statisticType == null && Utils.isEmpty(onStatisticField) && Utils.isEmpty(outStatisticFieldName);
  }

  public String toJson() {
    if (isEmpty()) {
      // An empty definition produces null rather than "{}", so callers must handle a null string.
      return null;
    }

    StringWriter sw = new StringWriter();
    JsonGenerator json;
    try {
      json = JsonUtils.createGenerator(sw);

      json.writeStartObject();
      // Each member is written only when set. With type SUM, field "POP" and no out name, the
      // output is {"statisticType":"sum","onStatisticField":"POP"}.
      if (statisticType != null)
        json.writeStringField("statisticType", statisticType.toString().toLowerCase());
      if (!Utils.isEmpty(onStatisticField))
        json.writeStringField("onStatisticField", onStatisticField);
      if (!Utils.isEmpty(outStatisticFieldName))
        json.writeStringField("outStatisticFieldName", outStatisticFieldName);
      json.writeEndObject();
      json.close();
    } catch (JsonGenerationException e) {
      // Errors are only printed. The method still returns whatever the writer holds, which may be
      // incomplete.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return sw.toString();
  }



  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same three fields as equals, with null counted as 0, so equal definitions hash
    // alike.
    result = prime * result + ((onStatisticField == null) ? 0 : onStatisticField.hashCode());
    result = prime * result + ((outStatisticFieldName == null) ? 0 : outStatisticFieldName.hashCode());
    result = prime * result + ((statisticType == null) ? 0 : statisticType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    OutStatistics other = (OutStatistics) obj;
    if (onStatisticField == null) {
      if (other.onStatisticField != null)
        return false;
    } else if (!onStatisticField.equals(other.onStatisticField))
      return false;
    if (outStatisticFieldName == null) {
      if (other.outStatisticFieldName != null)
        return false;
    } else if (!outStatisticFieldName.equals(other.outStatisticFieldName))
      return false;
    // Enum constants are singletons, so an identity comparison suffices. Two null types also
    // match.
    if (statisticType != other.statisticType)
      return false;
    return true;
  }
}
