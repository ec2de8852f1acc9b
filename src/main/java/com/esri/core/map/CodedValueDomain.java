package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The CodedValueDomain class represents the coded values of a particular layer
 * attribute. Read only.
 */
public class CodedValueDomain extends Domain {

  private static final long serialVersionUID = 1L;
  private Map<String, String> codedValues;

  /**
   * Constructs a CodedValueDomain object.
   * 
   * @param domainName
   *          the domain name.
   * @param codedValues
   *          the coded values.
   */
  public CodedValueDomain(String domainName, Map<String, String> codedValues) {
    this.domainName = domainName;
    this.codedValues = codedValues;
  }

  public CodedValueDomain() {
  }

  /**
   * Returns a collection of the coded values.
   * 
   * @return a collection of the coded values.
   */
  public Map<String, String> getCodedValues() {
    return codedValues;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CodedValueDomain: [ domainName:");
    builder.append(domainName);
    builder.append(" codedValues:");
    builder.append(codedValues);
    builder.append(" ]");
    return builder.toString();
  }

  public static CodedValueDomain fromJson(JsonParser jp) throws Exception {
    CodedValueDomain result = new CodedValueDomain();
    result.codedValues = new LinkedHashMap<String, String>();

    if (jp.getCurrentToken() != JsonToken.START_ARRAY)
      return null;

    // array
    while (jp.nextToken() != JsonToken.END_ARRAY) {
      // get object
      String name = null;
      String code = null;

      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String name2 = jp.getCurrentName();
        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

        if (name2.equals("name")) {
          name = jp.getText();
        } else if (name2.equals("code")) {
          code = jp.getText();
        }
      }

      result.codedValues.put(code, name);
    }

    return result;
  }
}
