/*
 * Base type for field value domains, with static methods that read one from a JSON object and
 * write one back as a JSON string. fromJson picks the subclass from the keys it meets,
 * "type":"inherited", "codedValues" or "range", and the last of these read decides the result.
 * toJson writes the name, a type tag and a body that depends on the subclass.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This is the abstract class that represents a field value domain. Normally,
 * this class will not be used by applications. For more about field domains,
 * see the classes <code>CodedValueDomain</code>, <code>RangeDomain</code>, and
 * <code>InheritedDomain</code>.
 */
public abstract class Domain implements Serializable {

  private static final long serialVersionUID = 1L;
  protected String domainName = null;

  /**
   * Returns the domain name.
   * 
   * @return the domain name.
   */
  public String getDomainName() {
    return domainName;
  }

  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  public static Domain fromJson(JsonParser jp) throws Exception {
    if (!JsonUtils.isStartObject(jp))
      return null;

    Domain result = null;
    // The name is kept apart because the domain object may not exist yet when "name" is read. For
    // {"name":"A","type":"inherited"} the InheritedDomain is made second and only gets "A" after
    // the loop.
    String name = null;

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldname = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

      if (fieldname.equals("name")) {
        name = jp.getText();
      } else if (fieldname.equals("type")) {
        String type = jp.getText();
        // Other type values create nothing here; those domains are built when their "codedValues"
        // or "range" key is read.
        if (type != null && "inherited".equals(type)) {
          result = new InheritedDomain();
        }
      } else if (fieldname.equals("codedValues")) {
        // object
        result = CodedValueDomain.fromJson(jp);
      } else if (fieldname.equals("range")) {
        result = RangeDomain.fromJson(jp);
      } else {
        jp.skipChildren();
      }
    }

    // When no recognised key appeared, result stays null and the name is dropped.
    if (result != null)
      result.domainName = name;

    return result;
  }

  public static String toJson(Domain domain) throws Exception {
    // start object
    StringWriter writer = new StringWriter();
    JsonGenerator jg = JsonUtils.createGenerator(writer);
    jg.writeStartObject();

    jg.writeStringField("name", domain.domainName);

    if (domain instanceof RangeDomain) {
      jg.writeStringField("type", "range"); //$NON-NLS-1$
      jg.writeFieldName("range"); //$NON-NLS-1$
      jg.writeStartArray();
      // The range is written as a two-element array, minimum then maximum.
      jg.writeNumber(((RangeDomain) domain).getMinValue());
      jg.writeNumber(((RangeDomain) domain).getMaxValue());
      jg.writeEndArray();
    } else if (domain instanceof CodedValueDomain) {
      jg.writeStringField("type", "codedValues"); //$NON-NLS-1$
      jg.writeFieldName("codedValues"); //$NON-NLS-1$
      jg.writeStartArray();

      // Each entry becomes an object with the value as "name" and the key as "code", which matches
      // how CodedValueDomain.fromJson builds its map. Entries come out in the map's iteration
      // order.
      Map<String, String> codedValues = ((CodedValueDomain) domain).getCodedValues();
      Set<Entry<String, String>> entrySet = codedValues.entrySet();
      for (Entry<String, String> entry : entrySet) {
        jg.writeStartObject();
        jg.writeStringField("name", entry.getValue());
        jg.writeStringField("code", entry.getKey());
        jg.writeEndObject();
      }
      jg.writeEndArray();
    } else if (domain instanceof InheritedDomain) {
      // An inherited domain is written with its type tag only and no body.
      jg.writeStringField("type", "inherited"); //$NON-NLS-1$
    }

    // end object
    jg.writeEndObject();
    // Closing flushes the generator into the writer; without it the returned string could be cut
    // short.
    jg.close();
    return writer.toString();
  }
}
