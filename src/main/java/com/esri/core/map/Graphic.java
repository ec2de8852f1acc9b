/*
 * Models a drawable map feature as a geometry plus a symbol, with an ordered, synchronized
 * attribute map, an optional info template, a draw order and an integer uid. Graphics come from
 * the constructors or from fromJson, which walks a JSON object and fills the fields through the
 * package-private setters. Public getters hand out copies of the symbol, info template and
 * attribute map, so callers cannot change this graphic's state through those results; only the
 * package-private mutators change it. The uid can be given explicitly or hidden in the attribute
 * map under uniqueIdKey, from which the four-argument constructor takes it and then removes it.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds a graphic.
 *
 * A Graphic is represented by a geometry and a symbol as shape and appearance,
 * respectively. Optionally, a Graphic can also have a set of attributes,
 * arranged in key-value pairs, and an info template, which specifies how the
 * Graphic's attribute information is formatted to be viewed in a popup window.
 *
 */
public class Graphic implements Serializable {

  private static final long serialVersionUID = 1L;
  private Geometry geometry = null;
  private Symbol symbol = null;
  private InfoTemplate infoTemplate = null;
  /**
   * Package-private so fromJson can set it directly; in the code shown it is filled only from the
   * spatial reference of a parsed JSON geometry and stays null for constructed graphics.
   */
  SpatialReference spatialReference = null;
  /**
   * -1 means no uid was given; the uid-taking constructors and a uniqueIdKey attribute are the
   * only sources that change it.
   */
  private int uid = -1;
  public int getUid() {
    return uid;
  }
  /**
   * Final and created here, so it is never null; the synchronized wrapper makes single get, put
   * and remove calls atomic, and the LinkedHashMap keeps attributes in insertion order, which
   * getAttributeNames and getAttributes reflect.
   */
  protected final Map<String, Object> attributes = Collections
      .synchronizedMap(new LinkedHashMap<String, Object>());
  private int drawOrder = 0;

  /**
   * Creates an instance of Graphic, with the specified geometry and symbol.
   *
   * @param geometry
   *          geometry of the graphic.
   * @param symbol
   *          symbol of the graphic.
   */
  public Graphic(Geometry geometry, Symbol symbol) {
    this.geometry = geometry;
    this.symbol = symbol;
  }
  
  public Graphic(Geometry geometry, Symbol symbol, int drawOrder) {
    this(geometry, symbol);
    this.drawOrder = drawOrder;
  }

  /**
   * Creates an instance of Graphic, with the specified geometry, symbol,
   * attributes and info template.
   *
   * @param geometry
   *          geometry of the graphic.
   * @param symbol
   *          symbol of the graphic.
   * @param attributes
   *          attributes of the graphic.
   * @param infoTemplate
   *          info template for displaying the graphic in a popup window.
   */
  public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes,
      InfoTemplate infoTemplate) {
    this.geometry = geometry;
    this.symbol = symbol;
    this.setAttributes(attributes);
    this.setInfoTemplate(infoTemplate);

    // Pulls the uid out of the attribute map so it never shows up as an ordinary attribute:
    // {name:"a", internalGraphicUniqueID:7} leaves uid 7 and attributes {name:"a"}, while a null
    // value under that key gives -1. Because of the cast, a non-null value under that key must be
    // an Integer.
    if (this.attributes != null && this.attributes.containsKey(uniqueIdKey)) {
      Integer id = (Integer) this.attributes.get(uniqueIdKey);
      uid = (id == null) ? -1 : id;
      this.attributes.remove(uniqueIdKey);
    }
  }
  
  /**
   * Passes a null info template, so a uniqueIdKey attribute is still extracted into uid before the
   * draw order is set.
   */
  public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes,
      int drawOrder) {
      this(geometry, symbol, attributes, (InfoTemplate)null);
      this.drawOrder = drawOrder;
    }

  /**
   * Create an instance of Graphic, with the specified unique id, geometry,
   * symbol, attributes and infotemplate.
   *
   * @param uid
   *          unique identifier number
   * @param geometry
   *          geometry of the graphic.
   * @param symbol
   *          symbol of the graphic.
   * @param attributes
   *          attributes of the graphic.
   * @param infoTemplate
   *          info template for displaying the graphic in a popup window.
   */
  Graphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
      InfoTemplate infoTemplate) {
    // Runs the four-argument constructor first, so an explicit uid overrides any id taken from the
    // uniqueIdKey attribute; that attribute is still removed from the map.
    this(geometry, symbol, attributes, infoTemplate);
    this.uid = uid;
  }
  
  Graphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
      InfoTemplate infoTemplate, int drawOrder) {
      this(uid, geometry, symbol, attributes, infoTemplate);
      this.drawOrder = drawOrder;
    }

  Graphic() {
  }

  /**
   * Obtains a copy of the symbol used for this graphic.
   *
   * @return The symbol used for this graphic.
   */
  public Symbol getSymbol() {
    // Returns a fresh copy on each call; if copying throws, the stack trace is printed and null is
    // returned, just as for a graphic with no symbol.
    Symbol copy = null;
    if (symbol != null) {
      try {
        copy = symbol.copy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return copy;
  }

  void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  /**
   * Obtains the geometry of this graphic.
   *
   * @return the geometry instance.
   */
  public Geometry getGeometry() {
    // Unlike getSymbol, this returns the stored geometry itself, so changes made to it affect this
    // graphic.
    return geometry == null ? null : geometry;
  }

  void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  void setAttributes(Map<String, Object> attributes) {
    // Merges rather than replaces: with existing {a:1}, passing {b:2} gives {a:1, b:2} and passing
    // {a:5} gives {a:5}, while null or an empty map clears every attribute.
    if (attributes != null && attributes.size() > 0) {
      this.attributes.putAll(attributes);
    } else {
      this.attributes.clear();
    }
  }

  /**
   * Adds a new attribute to the Graphic.
   *
   * @param key
   *          name of the attribute.
   * @param value
   *          value of the attribute.
   */
  void putAttribute(String key, Object value) {
    this.attributes.put(key, value);
  }

  /**
   * Removes an attribute from the Graphic.
   *
   * @param key
   *          attribute name
   */
  void removeAttribute(String key) {
    this.attributes.remove(key);
  }

  /**
   * Retrieves the attribute names.
   *
   * @return an array containing attribute names.
   */
  public String[] getAttributeNames() {
    return (attributes == null) ? null : attributes.keySet().toArray(new String[0]);
  }

  /**
   * Obtains the value of an attribute item.
   *
   * @param key
   *          attribute name
   * @return value of the attribute or null if none.
   */
  public Object getAttributeValue(String key) {
    return (attributes == null) ? null : this.attributes.get(key);
  }

  /**
   * Replaces the value of an attribute.
   * 
   * @param key The unique key of the attribute to replace.
   * @param value The new value.
   * @return The previous value of the attribute being replaced.
   */
  Object replaceAttribute(String key, Object value) {
    return this.attributes.put(key, value);
  }

  void clearAttributes() {
    this.attributes.clear();
  }

  /**
   * Obtains a copy of the info template, which defines how to display the
   * graphic in a popup window.
   * 
   * @return Copy of the info template.
   */
  public InfoTemplate getInfoTemplate() {
    // Builds a new InfoTemplate from only the title and content strings, so fields set through
    // setFields on the stored template are not carried into the copy.
    return infoTemplate == null ? null : new InfoTemplate(infoTemplate.getTitleTemplate(),
        infoTemplate.getContentTemplate());
  }

  void setInfoTemplate(InfoTemplate infoTemplate) {
    this.infoTemplate = infoTemplate;
  }

  /**
   * Obtains a copy of all attributes.
   *
   * @return the attributes map.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getAttributes() {
    // Copies into a new LinkedHashMap, so the result keeps insertion order and later changes to it
    // do not reach this graphic.
    synchronized (attributes) {
      return attributes == null ? null : new LinkedHashMap<String, Object>(this.attributes);
    }
  }
  
  /**
   * 
   * @return this graphic's spatial reference, as read from its JSON geometry.
   * Null otherwise.
   */
  public SpatialReference getSpatialReference() {
	return spatialReference;
  }
  
  /**
   * 
   * @return The graphic's draw order, 0 if none was set.
   */
  public int getDrawOrder() {
    return drawOrder;
  }
  
  void setDrawOrder(int drawOrder) {
    this.drawOrder = drawOrder;
  }

  private static final String uniqueIdKey = "internalGraphicUniqueID";

  public static Graphic fromJson(JsonParser jp) throws Exception {
    // The parser must already be on the object's opening brace; any other current token yields
    // null without consuming input.
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }

    Graphic g = new Graphic();

    // Each pass reads one member name, steps onto its value and consumes that value fully, so the
    // next nextToken lands on the following name or on the closing END_OBJECT.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
      if ("geometry".equals(name)) {
        MapGeometry mapGeo = JsonUtils.readMapGeometry(jp);
        g.spatialReference = mapGeo.getSpatialReference();
        g.setGeometry(mapGeo.getGeometry());
        
      } else if ("attributes".equals(name)) {
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
        JsonUtils.readAttributes(jp, attributes);
        // Unlike the four-argument constructor, this path leaves any uniqueIdKey entry in the
        // attributes and keeps uid at -1.
        g.setAttributes(attributes);
      } else if ("symbol".equals(name)) {
        g.setSymbol(JsonUtils.parseSymbol(jp));
      } else if ("drawOrder".equals(name))
        g.setDrawOrder(jp.getIntValue());
      else {
        // ignore unknown
        jp.skipChildren();
      }
    }
    return g;
  }
}
