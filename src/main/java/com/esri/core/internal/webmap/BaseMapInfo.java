/*
 * Reads a base map object from a Jackson stream into its title and a list of layers, each layer
 * built by Layer2.parse.
 */
package com.esri.core.internal.webmap;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BaseMapInfo {
	String title;
	ArrayList<Layer2> baseMapLayers;

	public String getTitle() {
		return title;
	}

	public ArrayList<Layer2> getBaseMapLayers() {
		return baseMapLayers;
	}

	public static BaseMapInfo parse(JsonParser jp) throws Exception {
		BaseMapInfo bi = new BaseMapInfo();

		// The caller leaves the parser on the "baseMap" field name, so this step lands on the
		// object's opening token before the field loop starts.
		jp.nextToken();// move to the START_OBJECT

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if ("title".equals(name)) {
				bi.title = jp.getText();
			} else if ("baseMapLayers".equals(name)) {

				JsonToken t = jp.nextToken();

				bi.baseMapLayers = new ArrayList<Layer2>();

				// A value that is not an array leaves the list empty rather than null.
				if (t == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						bi.baseMapLayers.add(Layer2.parse(jp));
					}
				}

			} else {
				jp.skipChildren();
			}
		}

		return bi;

	}

}
