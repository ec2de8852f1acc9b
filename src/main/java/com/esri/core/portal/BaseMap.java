package com.esri.core.portal;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The portal base map representing a base map stored in ArcGIS online.
 */
public class BaseMap {
    String title;
    final ArrayList<WebMapLayer> baseMapLayers = new ArrayList<WebMapLayer>();

    protected BaseMap() {
    }

    /**
     * The base map title.
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * The base map layers.
     * @return list of base map layers
     */
    public List<WebMapLayer> getBaseMapLayers() {
        return baseMapLayers;
    }

    public static BaseMap fromJson(JsonParser jp) throws PortalException {
        try {
            BaseMap result = new BaseMap();
            // Reads fields until this object's END_OBJECT, so the parser must already be inside
            // the base map object when this is called.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                // Moves from the field name to its value, so every branch below reads the value
                // token, not the name.
                jp.nextToken();
                if ("title".equals(fieldname)) {
                    result.title = jp.getText();
                } else if ("baseMapLayers".equals(fieldname)) {
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            WebMapLayer layer = WebMapLayer.fromJson(jp);
                            // Every layer read from "baseMapLayers" is flagged as a base layer.
                            layer._isBaseLayer = true;
                            result.baseMapLayers.add(layer);
                        }
                    } else {
                        jp.skipChildren(); // not an array
                    }
                } else {
                    jp.skipChildren(); // skip over all unknown fields
                }

            }

            // layers with an empty title take the base map title
            if (result.title != null && result.title.trim().length() !=0 && result.baseMapLayers !=null && result.baseMapLayers.size() > 0) {
                for (WebMapLayer layer : result.baseMapLayers) {
                    if (layer.title !=null && layer.title.trim().length() == 0)
                        layer.title = result.title;
                }
            }

            return result;
        } catch (Exception e) {
            // Any failure, including one from WebMapLayer.fromJson, is rethrown as a
            // PortalException with the cause attached.
            throw new PortalException("Unable to construct a BaseMap", e);
        }
    }



}
