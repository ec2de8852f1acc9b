package com.esri.core.symbol.advanced;

import com.esri.core.geometry.Point;

import java.util.List;
import java.util.Map;

/**
 * Helper methods for constructing message objects that are passed to the
 * \ref MessageGroupLayer. 
 */
public class MessageHelper {
  
  /** Message ID property optional name. It is used to uniquely identify each message. **/
  public static final String MESSAGE_ID_PROPERTY_NAME = "_id";
  
  /** Message WKID property optional name. It is used to determine the spatial reference of the message control points **/
  public static final String MESSAGE_WKID_PROPERTY_NAME = "_wkid";
  
  /** Message WKT property optional name. It is used to determine the spatial reference of the message control points**/
  public static final String MESSAGE_WKT_PROPERTY_NAME = "_wkt";
  
  /** Name of the property that specifies the action of the message. **/
  public static final String MESSAGE_ACTION_PROPERTY_NAME = "_action";
  
  /** Name of the 2525C property that specifies the type of Symbol the message is describing. **/
  public static final String MESSAGE_2525C_TYPE_PROPERTY_NAME = "_type";
  
  /** Name of the 2525C property that specifies the control points of the Symbol the message is describing. **/
  public static final String MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME = "_control_points";

  /** Create A Base Message Object. **/
  private static Message createBaseMessage(String id, String symbolTag) {
    // Sets only _id and _type. Each caller adds its own _action and any other properties.
    Message msg = new Message();
    msg.setID(id);
    msg.setProperty(MESSAGE_2525C_TYPE_PROPERTY_NAME, symbolTag);
    return msg;
  }
  
  /**
   * Creates a new message that will select a symbol in the \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   *
   * <p>The layer sets the symbol geometry type based on an internal dictionary lookup
   * derived from the symbol tag (symbol code).
   * </p>
   *
   * @param type
   *                          A type of message specific to the symbol dictionary specification.
   * @param id          
   * 						  The identifier of the symbol.                       
   * @param messageType     
   * 						  The type of symbol to select.    
   * @param highlight       
   * 						  If true, select the symbol. If false, un-select the symbol. 
   * 
   * @return The message that will perform the selection.
   *
   */
  
  public static Message createSelectMessage(SymbolDictionary.DictionaryType type, String id, String messageType, boolean highlight) {
    // App6B and Mil2525C share the 2525C message format. Any other dictionary type returns null,
    // so callers must check the result. A null type throws NullPointerException at the switch.
    Message retMsg = null;
    switch (type)
    {
    case App6B:
    case Mil2525C:
      retMsg = create2525CSelectMessage(id, messageType, highlight);
      break;  
    default:
      break;
    }
    return retMsg;
  }
  
  /**
   * Create A Message Object that will select a symbol on a \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   *
   * <p>The layer sets the symbol geometry type based on an internal dictionary lookup
   * derived from the symbol tag (symbol code).
   * </p>
   *
   * @param id          
   * 						  The identifier of the symbol.                       
   * @param messageType     
   * 						  The symbol tag of the military symbol.    
   * @param highlight       
   * 						  If true, select the symbol. If false, un-select the symbol. 
   * 
   * @return The message that will perform the selection.
   * 
   * @deprecated This is kept for backwards compatibility and the createSelectMessage should be used. 
   *
   */
  @Deprecated
  public static Message create2525CSelectMessage(String id, String messageType, boolean highlight) {
    // The action value must be either "select" or "un-select". As documented on Message, these
    // actions are only valid when the message is passed to a Selection API on the layer.
    Message msg = createBaseMessage(id, messageType);
    if (highlight)
      msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "select");
    else
      msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "un-select");
    return msg;
  }
  
  /**
   * Creates a new remove message that will remove a symbol in the \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param type
   *                          A type of message specific to the symbol dictionary specification.
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to remove.  
   *
   * @return The new remove message object.
   */
  public static Message createRemoveMessage(SymbolDictionary.DictionaryType type, String id, String messageType){
    // Dispatches in the same way as createSelectMessage: App6B and Mil2525C build the 2525C remove
    // message, and any other type returns null.
    Message retMsg = null;
    switch (type)
    {
    case App6B:
    case Mil2525C:
      retMsg = create2525CRemoveMessage(id, messageType);
      break;  
    default:
      break;
    }
    return retMsg;
  }
  
  /**
   * Create A Message Object that will remove a symbol on a \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to remove.    
   *
   * @return The message that will perform the removal.
   * 
   * @deprecated This is kept for backwards compatibility and the createRemoveMessage should be used. 
   */
  @Deprecated
  public static Message create2525CRemoveMessage(String id, String messageType) {
    // A remove message carries only _id, _type and _action; no control points are needed to remove
    // a symbol.
    Message msg = createBaseMessage(id, messageType);
    msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "remove");
    return msg;
  }
  
  
  /**
   * Creates a new update message that will update a symbol in the \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param type
   *                          A type of message specific to the symbol dictionary specification.
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.  
   * @param controlPoints
   *              List of points that define the geometry of the symbol   
   *
   * @return The new update message object.
   */
  public static Message createUpdateMessage(SymbolDictionary.DictionaryType type, String id, String messageType, List<Point> controlPoints){
    // Dispatches in the same way as createSelectMessage, and returns null for any dictionary type
    // other than App6B and Mil2525C.
    Message retMsg = null;
    switch (type)
    {
    case App6B:
    case Mil2525C:
      retMsg = create2525CUpdateMessage(id, messageType, controlPoints);
      break;  
    default:
      break;
    }
    return retMsg;
    
  }
  
  /**
   * Create A Message Object that will update a symbol on a \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.    
   * @param controlPoints
   *              List of points that define the geometry of the symbol
   *              
   * @return The message that will perform the update.
   * 
   * @deprecated This is kept for backwards compatibility and the createUpdateMessage should be used. 
   */
  @Deprecated
  public static Message create2525CUpdateMessage(String id, String messageType, List<Point> controlPoints){
    Message msg = createBaseMessage(id, messageType);
    msg.setProperty(MESSAGE_ACTION_PROPERTY_NAME, "update");
    // Builds the _control_points value as x,y pairs joined by semicolons. Two points give the form
    // x1,y1;x2,y2. An empty list gives an empty string, and a null list throws
    // NullPointerException.
    StringBuilder pointArrayBuilder = new StringBuilder();
    int count = 0;
    for(Point pt : controlPoints) {
      pointArrayBuilder.append(pt.getX());
      pointArrayBuilder.append(",");
      pointArrayBuilder.append(pt.getY());
      // A separator is added only between points, so the string never ends with a semicolon.
      if(count < controlPoints.size() -1) {
        pointArrayBuilder.append(";");
      }
      count++;
    }
    msg.setProperty(MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME, pointArrayBuilder.toString());
    return msg;
  }
  
  /**
   * Creates a new update message that will update a symbol in the \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param type
   *                          A type of message specific to the symbol dictionary specification.
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.  
   * @param controlPoints
   *              List of points that define the geometry of the symbol   
   * @param attributes
   *              Map of attribute key-value pairs to be applied on the message
   *
   * @return The new update message object.
   */
  public static Message createUpdateMessage(SymbolDictionary.DictionaryType type, String id, String messageType, List<Point> controlPoints, Map<String, Object> attributes) {
    // Dispatches like the four-argument overload, and returns null for any dictionary type other
    // than App6B and Mil2525C.
    Message retMsg = null;
    switch (type)
    {
    case App6B:
    case Mil2525C:
      retMsg = create2525CUpdateMessage(id, messageType, controlPoints, attributes);
      break;  
    default:
      break;
    }
    return retMsg;
 
  }
  
  /**
   * Create A Message Object that will update a symbol on a \ref MessageGroupLayer.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.    
   * @param controlPoints
   *              List of points that define the geometry of the symbol
   * @param attributes
   *              Map of attribute key-value pairs to be applied on the message
   *              
   * @return The message that will perform the update.
   * 
   * @deprecated This is kept for backwards compatibility and the createUpdateMessage should be used. 
   */
  @Deprecated
  public static Message create2525CUpdateMessage(String id, String messageType, List<Point> controlPoints, Map<String, Object> attributes) { 
    // Attributes are added after _id, _type, _action and _control_points. A matching key, compared
    // ignoring case, therefore overwrites any of those values.
    Message msg = create2525CUpdateMessage(id, messageType, controlPoints);
    msg.addProperties(attributes);
    return msg;
  }
  
  /**
   * Creates a new update message that will update a symbol in the \ref MessageGroupLayer. It is used when
   * the control points of the message are defined using a spatial reference that is different than 
   * the spatial reference of the map it is being drawn on.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param type
   *                          A type of message specific to the symbol dictionary specification.
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.  
   * @param controlPoints
   *              List of points that define the geometry of the symbol   
   * @param attributes
   *              Map of attribute key-value pairs to be applied on the message
   * @param WKID
   *              The Well Known ID of the spatial reference.
   *
   * @return The new update message object.
   */
  public static Message createUpdateMessage(SymbolDictionary.DictionaryType type, String id, String messageType, List<Point> controlPoints, Map<String, Object> attributes, int WKID){
    // Dispatches like the other overloads, and returns null for any dictionary type other than
    // App6B and Mil2525C.
    Message msg = null;
    switch (type)
    {
    case App6B:
    case Mil2525C:
      msg = create2525CUpdateMessage(id, messageType, controlPoints, attributes, WKID);
      break; 
    default:
      break;
    }
    return msg;
  }
  
  /**
   * Create A Message Object that will update a symbol on a \ref MessageGroupLayer. It is used when
   * the control points of the message are defined using a spatial reference that is different than 
   * the spatial reference of the map it is being drawn on.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.    
   * @param controlPoints
   *              List of points that define the geometry of the symbol
   * @param attributes
   *              Map of attribute key-value pairs to be applied on the message
   * @param WKID
   *              The Well Known ID of the spatial reference.
   * @return The message that will perform the update.
   * 
   * @deprecated This is kept for backwards compatibility and the createUpdateMessage should be used. 
   */
  @Deprecated
  public static Message create2525CUpdateMessage(String id, String messageType, List<Point> controlPoints, Map<String, Object> attributes, int WKID) {  
    Message msg= create2525CUpdateMessage(id, messageType, controlPoints, attributes);
    
    // Set after the attributes, so this value replaces any _wkid the attributes carried. It is
    // stored as an Integer, not a String.
    msg.setProperty(MESSAGE_WKID_PROPERTY_NAME , new Integer(WKID));
    return msg;
  }
  
  /**
   * Creates a new update message that will update a symbol in the \ref MessageGroupLayer. It is used when
   * the control points of the message are defined using a spatial reference that is different than 
   * the spatial reference of the map it is being drawn on.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param type
   *                          A type of message specific to the symbol dictionary specification.
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.  
   * @param controlPoints
   *              List of points that define the geometry of the symbol   
   * @param attributes
   *              Map of attribute key-value pairs to be applied on the message
   * @param WKT
   *              The Well Known Text of the spatial reference of the message control points.
   *
   * @return The new update message object.
   */
  
  public static Message createUpdateMessage(SymbolDictionary.DictionaryType type, String id, String messageType, List<Point> controlPoints, Map<String, Object> attributes, String WKT){
    // Dispatches like the other overloads, and returns null for any dictionary type other than
    // App6B and Mil2525C.
    Message msg = null;
    switch (type)
    {
    case App6B:
    case Mil2525C:
      msg = create2525CUpdateMessage(id, messageType, controlPoints, attributes, WKT);
      break; 
    default:
      break;
    }
    return msg;
  }

  
  /**
   * Create A Message Object that will update a symbol on a \ref MessageGroupLayer. It is used when
   * the control points of the message are defined using a spatial reference that is different than 
   * the spatial reference of the map it is being drawn on.
   *
   * <p>The identifier set in this message 
   * must correspond to the value provided in the MESSAGE_ID_PROPERTY_NAME
   * message property from the message which added the symbol to the
   * \ref MessageGroupLayer .
   * </p>
   * 
   * @param id          
   *              The identifier of the symbol.
   * @param messageType     
   *              The type of symbol to update.    
   * @param controlPoints
   *              List of points that define the geometry of the symbol
   * @param attributes
   *              Map of attribute key-value pairs to be applied on the message
   * @param WKT
   *              The Well Known Text of the spatial reference of the message control points.
   * @return The message that will perform the update.
   * 
   * @deprecated This is kept for backwards compatibility and the createUpdateMessage should be used. 
   */
  @Deprecated
  public static Message create2525CUpdateMessage(String id, String messageType, List<Point> controlPoints, Map<String, Object> attributes, String WKT) {  
    Message msg= create2525CUpdateMessage(id, messageType, controlPoints, attributes);
    // Set after the attributes, so this value replaces any _wkt the attributes carried.
    msg.setProperty(MESSAGE_WKT_PROPERTY_NAME , WKT);
    return msg;
  }  

  /**
   * Private so the class is used only through its static methods.
   */
  private MessageHelper() {
  }

}
