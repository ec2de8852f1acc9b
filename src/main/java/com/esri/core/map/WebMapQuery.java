/*
 * Describes a query read from a JSON object: its name, URL, where clause, display and visible
 * fields, and a list of parameters, each kept as a table of key-value pairs. fromJson fills the
 * package-visible fields in one pass over the object. The getters return the stored lists
 * themselves.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class WebMapQuery {

  public static final String PARAM_DEFAULTVALUE = "defaultValue";
  public static final String PARAM_FIELD = "field";
  public static final String PARAM_HELPTIP = "helpTip";
  public static final String PARAM_OPERATOR = "operator";
  public static final String PARAM_PROMPT = "prompt";

  String displayField;
  String name;
  List<Hashtable<String, Object>> parameters;
  String url;
  List<String> visibleFields;
  String whereClause;

  public String getDisplayField() {
    return displayField;
  }

  public String getName() {
    return name;
  }

  public List<Hashtable<String, Object>> getParameters() {
    return parameters;
  }

  public String getUrl() {
    return url;
  }

  public List<String> getVisibleFields() {
    return visibleFields;
  }

  public String getWhereClause() {
    return whereClause;
  }

  public static WebMapQuery fromJson(final JsonParser parser) throws Exception {
    // Returns null unless the parser sits on the object's opening brace. Keys that never appear
    // leave their fields null, including the two lists.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;
    WebMapQuery query = new WebMapQuery();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("displayField".equals(key))
        query.displayField = parser.getText();
      else if ("name".equals(key))
        query.name = parser.getText();
      else if ("parameters".equals(key)) {
        query.parameters = new ArrayList<Hashtable<String, Object>>();
        // The parser is on the array's opening bracket here, so each nextToken moves to the next
        // element, which JsonUtils.readAttributes reads into a fresh table. An empty array gives
        // an empty list.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          Hashtable<String, Object> paramObject = new Hashtable<String, Object>();
          JsonUtils.readAttributes(parser, paramObject);
          query.parameters.add(paramObject);
        }
      }
      else if ("url".equals(key))
        query.url = parser.getText();
      else if ("visibleFields".equals(key)) {
        query.visibleFields = new ArrayList<String>();
        // Each array element is added as its text, so ["NAME", "POP"] gives a two-item list.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          query.visibleFields.add(parser.getText());
        }
      }
      else if ("whereClause".equals(key)) {
        query.whereClause = parser.getText();
      }
      else
        parser.skipChildren();
    }

    return query;
  }
}
