package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The Portal feature collection representing the collection of pre-symbolized features managed by ArcGIS online.
 */
public class FeatureCollection {
    private boolean showLegend = false;
    private ArrayList<WebMapSubLayer>  layers = null;

    private FeatureCollection() {
    }

    /**
     * Whether to show legend for the assoicated Feature Collection.
     * Sub-layers without their own show legend setting take this value.
     * @return true if the legend should be shown
     */
    public boolean isShowLegend() {
        return showLegend;
    }

    /**
     * The list of sub-layers in the Feature Collection.
     * @return list of sublayers
     */
    public List<WebMapSubLayer> getLayers() {
        return layers;
    }

    /**
     * Constructs an instance of {@link FeatureCollection} from JSON.
     *
     * @param jp the JSON parser
     * @return the feature collection, or null if the parser is not at an object
     * @throws Exception if the JSON cannot be read
     */
    static FeatureCollection fromJson(JsonParser jp) throws Exception  {
        // Returns null rather than throwing when the parser is not at the start of an object.
        if (!JsonUtils.isStartObject(jp)) {
            return null;
        }

        FeatureCollection collection = new FeatureCollection();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken();
            if ("showLegend".equals(fieldname)) {
                // showLegend stays false when the field is absent.
                collection.showLegend = jp.getBooleanValue();
            } else if ("layers".equals(fieldname)) {
                if ( jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    // layers stays null when the field is missing or is not an array, so getLayers
                    // can return null.
                    collection.layers = new ArrayList<WebMapSubLayer>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        collection.layers.add(WebMapSubLayer.fromJson(jp));
                    }
                } else {
                    jp.skipChildren(); // not an array
                }
            } else {
                jp.skipChildren(); // skip over all unknown fields
            }
        }

        // This runs after the whole object is read, so the collection's showLegend reaches the
        // sub-layers whether "showLegend" came before or after "layers" in the JSON.
        if (collection.layers != null) {
            for(WebMapSubLayer subLayer: collection.layers) {
                if (subLayer.hasShowLegendSet() == false)
                   subLayer.showLegend = collection.showLegend;
            }
        }

        return collection;
    }
}
