package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The Bookmark class represents a bookmark and holds properties such as the
 * name, extent, and spatial reference.
 */
public class Bookmark {
  SpatialReference spatialReference;
  Envelope extent;
  String name;

  /**
   * Returns the spatial reference of the bookmark's extent.
   * 
   * @return the spatial reference of the bookmark's extent.
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * Returns the extent of the bookmark.
   * 
   * @return the envelope representing the extent of the book mark.
   */
  public Envelope getExtent() {
    return extent;
  }

  /**
   * Returns the name of the bookmark.
   * 
   * @return the name of the bookmark.
   */
  public String getName() {
    return name;
  }

  public static Bookmark fromJson(JsonParser jp) throws Exception {
    if (!JsonUtils.isStartObject(jp))
      return null;

    Bookmark result = new Bookmark();

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

      if (name.equals("extent")) {
        // object
        result.extent = new Envelope();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          String name2 = jp.getCurrentName();
          jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
          if (name2.equals("spatialReference")) {
            // object
            result.spatialReference = SpatialReference.fromJson(jp);
          } else if (name2.equals("xmax")) {
            result.extent.setXMax(jp.getDoubleValue());
          } else if (name2.equals("xmin")) {
            result.extent.setXMin(jp.getDoubleValue());
          } else if (name2.equals("ymax")) {
            result.extent.setYMax(jp.getDoubleValue());
          } else if (name2.equals("ymin")) {
            result.extent.setYMin(jp.getDoubleValue());
          } else {
            // ignore
            jp.skipChildren();
          }
        }
      } else if (name.equals("name")) {
        result.name = jp.getText();
      } else {
        jp.skipChildren();
      }
    }

    return result;
  }
}
