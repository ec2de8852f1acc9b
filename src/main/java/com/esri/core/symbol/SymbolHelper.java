/*
 * Converts font sizes between pixels and points using the screen resolution. It also turns a JSON
 * object on a parser into a concrete symbol chosen by its "type" field. Failures are printed and
 * give null.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.awt.Toolkit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Helper class for creating a symbol from JSON.
 */
public class SymbolHelper {

  static final double screenResolution = Toolkit.getDefaultToolkit()
      .getScreenResolution();
  final static double pointsPerInch = 72;

  /**
   * Example at 96 DPI: 12 pixels times 72/96 gives 9 points.
   */
  static double pixelsToPoints(float fontSizeInPixels) {
    return fontSizeInPixels * (pointsPerInch / screenResolution);
  }

  /**
   * The inverse of pixelsToPoints: at 96 DPI, 9 points times 96/72 gives 12 pixels.
   */
  static float pointsToPixels(float fontSizeInPoints) {
    return (float) (fontSizeInPoints * (screenResolution / pointsPerInch));
  }

  /**
   * Creates a symbol from JSON. Unknown symbol types yield null.
   * 
   * @param jp
   * @return a symbol.
   */
  public static Symbol createSymbol(JsonParser jp) {
    Symbol symbol = null;
    JsonNode node = null;
    String symbolType = null;
    try {
      if (JsonUtils.isStartObject(jp)) {
        node = JsonUtils.readTree(jp);
      } else {
        // This is caught below, so input that does not open an object yields null.
        throw new EsriServiceException("This symbol cannot be parsed.");
      }
      JsonNode type = node.get("type");
      if (type != null) {
        symbolType = type.getTextValue();
      }
      // A missing type, or any type string not matched here, leaves symbol null.
      if (symbolType != null) {
        if("esriPMS".equals(symbolType)) {
          symbol = new PictureMarkerSymbol(node);
        } else if("esriSFS".equals(symbolType)) {
          symbol = new SimpleFillSymbol(node);
        } else if("esriSLS".equals(symbolType)) {
          symbol = new SimpleLineSymbol(node);
        } else if("esriSMS".equals(symbolType)) {
          symbol = new SimpleMarkerSymbol(node);
        } else if(TextSymbol.TYPE.equals(symbolType)) {
          symbol = new TextSymbol(node);
        } else if("esriMLS".equals(symbolType))
          symbol = new MultiLayerSymbol(node);
      }
    } catch (Exception e) {
      // Exceptions from reading or from a symbol constructor are only printed, so callers must
      // check for null.
      e.printStackTrace();
    }
    return symbol;
  }

}
