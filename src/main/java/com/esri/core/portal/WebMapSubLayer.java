/*
 * Parses one entry of a layer's "layers" array field by field and skips unknown keys, so the
 * parser ends on the entry's END_OBJECT. It returns null for a null parser or a non-object token,
 * and lets exceptions propagate unwrapped. showLegendSet records whether JSON gave "showLegend",
 * which lets the parent layer fill in its own value later.
 */
package com.esri.core.portal;

import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class WebMapSubLayer {

	String name;
	String title;
	/**
	 * -1 means the JSON had no "id"; the parent layer then sets no popup url and never lists the
	 * entry as hidden from the legend.
	 */
	int layerId = -1;
	String layerUrl;
	/**
	 * This false default stands only until the parent layer copies its own flag into entries where
	 * showLegendSet is still false.
	 */
	boolean showLegend = false;
	boolean showLegendSet = false;
	String legendUrl;
	String layerDefinition;
	FeatureSet featureSet;
	WebMapPopupInfo popupInfo;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLayerDefinition() {
		return layerDefinition;
	}

	public FeatureSet getFeatureSet() {
		return featureSet;
	}

	public int getLayerId() {
		return layerId;
	}

	public String getLayerURL() {
		return layerUrl;
	}

	public WebMapPopupInfo getWebMapPopupInfo() {
		return popupInfo;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	boolean hasShowLegendSet() {
		return showLegendSet;
	}

	public String getLegendURL() {
		return legendUrl;
	}

	/**
	 * Private, so instances come only from fromJson.
	 */
	private WebMapSubLayer() {
	}

	static WebMapSubLayer fromJson(JsonParser parser) throws Exception {
		if (parser == null || parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		WebMapSubLayer subLayer = new WebMapSubLayer();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key1 = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(key1)) {
				subLayer.layerId = parser.getIntValue();
			} else if ("layerUrl".equals(key1)) {
				subLayer.layerUrl = parser.getText();
			} else if ("popupInfo".equals(key1)) {
				subLayer.popupInfo = WebMapPopupInfo.fromJson(parser);
			} else if ("featureSet".equals(key1)) {
				subLayer.featureSet = FeatureSet.fromJson(parser, true);
			} else if ("layerDefinition".equals(key1)) {
				// Kept as compact JSON text; readTree consumes the whole value.
				subLayer.layerDefinition = (new ObjectMapper()).readTree(
						parser).toString();
			} else if ("showLegend".equals(key1)) {
				// Setting the flag here is what stops the parent layer from overwriting an
				// explicit value.
				subLayer.showLegend = parser.getBooleanValue();
				subLayer.showLegendSet = true;
			} else if ("title".equals(key1)) {
				subLayer.title = parser.getText();
			} else if ("name".equals(key1)) {
				subLayer.name = parser.getText();
			} else if ("legendURL".equals(key1)) {
				subLayer.legendUrl = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return subLayer;
	}
}
