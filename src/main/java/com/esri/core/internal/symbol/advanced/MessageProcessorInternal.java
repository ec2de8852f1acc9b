/*
 * Wraps a native message processor reached through a numeric handle that the constructor obtains,
 * and forwards each call to a static native function together with that handle. Message
 * properties, graphic attributes and spatial references cross the boundary as JSON or string
 * arrays. Java turns them back into a Message, SpatialReference or Graphic. A handle of -1 means
 * no native processor: processMessage, both create methods and getDefaultSpatialReference then
 * return false, an empty Message or null. The other methods pass the handle on unchecked.
 * getMessageTypes caches its array after the first non-null fetch.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal extends Object
{
  private static final String ID_FIELD = "_ID";
  private static final String WKID_FIELD = "_WKID";
  private static final String WKT_FIELD = "_WKT";
  /**
   * -1 is the "no processor" marker tested by the early returns below. The constructor replaces it
   * with whatever the native create call returns.
   */
  protected long nativeHandle = -1L;

  protected String settings;

  private long groupLayerHandle;
  String processorName;
  private String[] messageTypes;
  private long addGraphicsLayerCallbackHandle;
  private SpatialReference defaultSpatialReference = SpatialReference.create(4326);

  public MessageProcessorInternal(String processorName, long groupLayerHandle, long addGraphicsLayerCallbackHandle, String settings)
  {
    this.processorName = processorName;
    this.groupLayerHandle = groupLayerHandle;
    this.settings = settings;
    this.addGraphicsLayerCallbackHandle = addGraphicsLayerCallbackHandle;

    // The returned handle is shared by every later native call, so this must run before any other
    // method is useful.
    this.nativeHandle = nativeCreateMessageProcessor(this.processorName, this.groupLayerHandle, this.addGraphicsLayerCallbackHandle, this.settings);
  }

  /**
   * The message ID and its properties, encoded as a JSON attributes string, go to the native side,
   * and its boolean answer is returned unchanged.
   */
  public boolean processMessage(Message message) {
    if (this.nativeHandle == -1L)
      return false;
    String messageIdAsString = message.getID();
    Map properties = message.getProperties();
    return nativeProcessMessage(this.nativeHandle, messageIdAsString, JsonUtils.encodeAttributes(properties));
  }

  /**
   * The native side describes the graphic with the given UID as JSON attributes, which become the
   * new Message's properties. Without a handle, a new Message is returned with no properties set.
   */
  public Message createMessageFromGraphic(Graphic graphic) {
    Message message = new Message();
    if (this.nativeHandle == -1L)
      return message;
    HashMap properties = (HashMap)JsonUtils.parseAttributes(nativeCreateMessageFromGraphicID(this.nativeHandle, graphic.getUid()));

    message.setProperties(properties);
    return message;
  }

  /**
   * Works like createMessageFromGraphic, but the native side builds the properties from the
   * free-form description text.
   */
  public Message createMessage(String description) {
    Message message = new Message();
    if (this.nativeHandle == -1L)
      return message;
    HashMap properties = (HashMap)JsonUtils.parseAttributes(nativeCreateMessageFrom(this.nativeHandle, description));

    message.setProperties(properties);
    return message;
  }

  /**
   * The native side returns either null or a pair of [wkid as decimal text, WKT]. For ["4326",
   * wkt] this builds create(4326); for ["-1", wkt] it builds the reference from the WKT. A
   * non-integer first element makes Integer.parseInt throw NumberFormatException.
   */
  public SpatialReference getDefaultSpatialReference() {
    if (this.nativeHandle == -1L)
      return null;
    String[] spatialReferenceData = nativeGetDefaultSpatialReference(this.nativeHandle);
    SpatialReference spatialReference = null;

    if (spatialReferenceData != null) {
      int wkidValue = Integer.parseInt(spatialReferenceData[0]);
      String wkt = spatialReferenceData[1];

      // a negative wkid means the reference is only known by its WKT
      spatialReference = (wkidValue > -1 ? SpatialReference.create(wkidValue) : SpatialReference.create(wkt));
    }

    return spatialReference;
  }

  /**
   * Sends both the wkid and the text form, so the native side receives whichever one the reference
   * carries.
   */
  public void setDefaultSpatialReference(SpatialReference defaultSpatialReference) {
    nativeSetDefaultSpatialReference(this.nativeHandle, defaultSpatialReference.getID(), defaultSpatialReference.getText());
  }

  /**
   * Reads the reference from the native side on each call and returns -1 when there is none.
   */
  public long getWkid() {
    SpatialReference spatialReference = getDefaultSpatialReference();
    return spatialReference != null ? spatialReference.getID() : -1;
  }

  /**
   * A null answer is not cached, so the native side is asked again on the next call.
   */
  public String[] getMessageTypes() {
    if (this.messageTypes == null)
      this.messageTypes = nativeGetMessageTypes(this.nativeHandle);
    return this.messageTypes;
  }

  /**
   * Returns null when the native graphic ID is 0, the data array is empty, or the geometry JSON is
   * null or empty. Once geometry is present, indices 0, 1, 2 and 4 are read: geometry, symbol,
   * attributes and draw order. The array therefore needs at least five elements; index 3 is not
   * read.
   */
  public Graphic getGraphic(String messageId) {
    Graphic graphic = null;

    int graphicId = nativeGetGraphicID(this.nativeHandle, messageId);

    if (graphicId == 0) {
      return graphic;
    }

    String[] graphicData = nativeGetGraphic(this.nativeHandle, messageId);
    if (graphicData.length == 0) {
      return graphic;
    }

    String geometryJson = graphicData[0];
    if ((geometryJson == null) || (geometryJson.length() == 0)) {
      return graphic;
    }
    JsonParser geometryParser;
    try {
      geometryParser = JsonUtils.createParser(geometryJson);
    } catch (IOException e) {
      e.printStackTrace();
      return graphic;
    }
    // Geometry is required, but symbol, attributes and draw order below each fall back to a
    // default when they are missing or unreadable.
    Geometry geometry = GeometryEngine.jsonToGeometry(geometryParser).getGeometry();

    JsonParser parser = null;
    String symbolJson = graphicData[1];

    if (symbolJson != null) {
      try {
        parser = JsonUtils.createParser(symbolJson);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The symbol stays null when the symbol JSON is null or its parser could not be created.
    Symbol symbol = parser != null ? JsonUtils.parseSymbol(parser) : null;

    // parser is cleared at this point, so a missing or failed attributes parse falls back to an
    // empty map below.
    String attributesJson = graphicData[2];
    parser = null;

    if (attributesJson != null) {
      try {
        parser = JsonUtils.createParser(attributesJson);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The parser only signals that the attributes JSON was readable; the map itself is parsed from
    // the string. A null or unreadable string gives an empty map.
    HashMap attributes = (HashMap)(parser != null ? JsonUtils.parseAttributes(attributesJson) : new HashMap());

    // If index 4 is not an integer, the failure is printed and the draw order stays 0.
    int drawOrder = 0;
    try {
      drawOrder = Integer.parseInt(graphicData[4]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The graphic keeps the native graphic ID, so a later lookup by that ID matches.
    return FeatureUtil.newGraphic(graphicId, geometry, symbol, attributes, null, drawOrder);
  }

  private static native long nativeCreateMessageProcessor(String name, long groupLayerHandle, long addGraphicsLayerCallbackHandle, String settings);

  private static native boolean nativeProcessMessage(long handle, String messageId, String propertiesJson);

  private static native String nativeCreateMessageFrom(long handle, String text);

  private static native String nativeCreateMessageFromGraphicID(long handle, int graphicId);

  private static native String[] nativeGetMessageTypes(long handle);

  private static native String[] nativeGetDefaultSpatialReference(long handle);

  private static native void nativeSetDefaultSpatialReference(long handle, int wkid, String wkt);

  private static native String[] nativeGetGraphic(long handle, String messageId);

  private static native int nativeGetGraphicID(long handle, String messageId);
}
