package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class representing a message in the advanced symbol drawing model. A
 * message is meant to be posted to a {@link MessageGroupLayer}, in which the
 * layer will use the information provided in the message to create a symbol in
 * the visual representation. The following is a list of properties known to the
 * advanced symbol drawing model.
 * 
 * <ul>
 * <li><b>_action:</b> Used for updating or modifying an existing symbol. It is
 * also used internally for selection. The expected value for this property is
 * "update", "remove", "select", or "un-select". Select and un-select actions
 * are only valid when the message is passed to a Selection API on the layer.</li>
 * <li><b>_id:</b> A unique identifier for the message that is used by the
 * advanced symbol drawing model to apply updates and modifications.</li>
 * 
 * <li><b>_control_points:</b> The location of the symbol being added, updated,
 * or removed. The expected format for the property is:
 * "&ltx-value&gt,&lty-value&gt[;&ltx-value&gt,&lty-value&gt]*".</li>
 * <li><b>_type:</b> The drawing definition for the symbol. For example,
 * "SFGPUCI---D".</li>
 * <li><b>_wkid:</b> The ID of the spatial reference used by the
 * message control points.</li>
 * <li><b>_wkt:</b> The well-known text representation of the spatial reference
 * used by the message control points.</li>
 * </ul>
 * 
 * Additional properties can be specified to control the drawing of the symbol.
 * The majority will correspond directly to the a drawing property of the
 * symbol. See the documentation of the {@link SymbolDictionary} for which
 * symbols are available and their expected properties.
 */
public class Message {
  
  /**
   * The ID has no field of its own and is stored in the properties map under this key.
   */
  private static final String ID_KEY = "_id";

  /**
   * Compares lower-cased forms, so names that differ only in case are the same key and replace
   * each other. A null name throws NullPointerException.
   */
  private class CaseInsensitiveComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
      return o1.toLowerCase().compareTo(o2.toLowerCase());
    }

  }

  /**
   * Lookups ignore case, and iteration follows the lower-cased order of the names.
   */
  private Map<String, Object> properties = new TreeMap<String, Object>(
      new CaseInsensitiveComparator());

  /**
   * Default constructor for the Message class.
   */
  public Message() {
    
  }

  /**
   * A constructor that allows to deserialize JSON to a Message.
   * 
   * @param jp
   */
  public Message(JsonParser jp) {
    // Expects a flat object. Every value is stored as its token text, so numbers and booleans
    // arrive as Strings.
    try {
      if (JsonUtils.isStartObject(jp)) {

        while (jp.nextToken() != JsonToken.END_OBJECT ) {
          String key = jp.getCurrentName();
          // Moves from the field name to its value.
          jp.nextToken();

          // Matched ignoring case, like every other key in the map.
          if(ID_KEY.equalsIgnoreCase(key)) {
            this.setID(jp.getText());
          }
          else {
            this.setProperty(key, jp.getText());
          }
          
        } 
      }

    } catch (JsonParseException e) {
      throw new IllegalArgumentException(e);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    } catch (Exception e) {
      // Parse failures are reported to the caller, so no partially read message is returned.
      throw new IllegalArgumentException(e);
    }
    return;

  }

  

  /**
   * A copy constructor.
   * 
   * @param message
   *          The message to copy.
   */
  public Message(Message message) {
    // A shallow copy: the values are shared with the source message.
    this.properties.putAll(message.properties);
  }

  /**
   * Returns the ID of the message. The ID in a advanced symbol drawing model is
   * how to identify a symbol. It is used for applying and tracking changes to
   * the drawing.
   * 
   * @return The ID of the message.
   */
  public String getID() {
    String key = null;
    // toString lets an ID stored as a non-String value still be returned.
    Object value = this.properties.get(ID_KEY);
    if(value != null)
      key = value.toString();
    return key;
  }

  /**
   * Sets the ID of the message. The ID in a advanced symbol drawing model is how
   * to identify a symbol. It is used for applying and tracking changes to the
   * drawing.
   * 
   * @param id
   *          The ID of the message.
   */
  public void setID(String id) {
    this.properties.put(ID_KEY, id);
  }

  /**
   * Returns the properties of the symbol represented by the message. Changes made to the map 
   * returned will not change the properties of the object. A new map must be passed to 
   * {@link #setProperties(Map)} or {@link #addProperties(Map)} in order to change the properties
   * of the object.
   *  
   * @return An unmodifiable map of properties.
   */
  public Map<String, Object> getProperties() {
    // This is a read-only view, so it reflects later changes made through this message's setters.
    return Collections.unmodifiableMap(this.properties);
  }

  /**
   * Sets the properties of the symbol represented by the message. Any existing
   * properties will be removed. This map is used for creating or modifying the
   * properties of a message at one time rather than updating the property of a 
   * message one by one.
   * 
   * @param properties
   *          A map of one or more properties.
   */
  public void setProperties(Map<String, Object> properties) {
    this.properties.clear(); // Clear will always preserve sort order.
    // The clear above also removes _id, so the given map must carry it if the ID is needed. Keys
    // that differ only in case collapse into one entry.
    this.properties.putAll(properties);
  }

  /**
   * Adds one or more properties to the message. The existing properties will not
   * be removed, but updated unless a new key is used.
   * 
   * @param properties Map of properties to add to the message.
   */
  public void addProperties(Map<String, Object> properties) {
    // Existing keys, matched ignoring case, are overwritten by the new values.
    this.properties.putAll(properties);
  }
  
  /**
   * Returns a property. The expected return type is "Object" because the
   * property value can be serialized to String, Boolean, Long, Float, or Point.
   * 
   * @param propertyName
   *          The name of the property.
   * @return The property value.
   */
  public Object getProperty(String propertyName) {
    return this.properties.get(propertyName);
  }

  /**
   * <p>
   * Sets a property. The value can be serialized to String, Long, Boolean,
   * Float, Point.
   * </p>
   * <p>
   * See the server-side documentation of the {@link SymbolDictionary} for what properties are available.
   * </p>
   * 
   * @param propertyName
   *          The name of the property to set.
   * @param propertyValue
   *          The value of the property. The value can be serialized to String,
   *          Long, Boolean, Float, Point.
   */
  public void setProperty(String propertyName, Object propertyValue) {
    this.properties.put(propertyName, propertyValue);
  }

  @Override
  public String toString() {
    return "Message [mID=" + this.properties.get(ID_KEY)
        + ", mProperties=" + this.properties + "]";
  }

}
