/*
 * Loads a web map with two JSON requests. The first, to the given URL, is parsed into ItemInfo;
 * the second, to that URL plus "/data?f=json", is parsed into the base map, the operational layers
 * and the version. All loading happens in the URL constructor, and the getters only return what it
 * stored. Any exception is printed, and fields not yet reached stay null.
 */
package com.esri.core.internal.webmap;

import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class WebMap {
	ItemInfo itemInfo;
	BaseMapInfo baseMap;
	List<Layer2> operationalLayers;
	String version;

	public ItemInfo getItemInfo() {
		return itemInfo;
	}

	public BaseMapInfo getBaseMap() {
		return baseMap;
	}

	public List<Layer2> getOperationalLayers() {
		return operationalLayers;
	}

	public String getVersion() {
		return version;
	}

	WebMap() {
	}

	/**
	 * Parses the item info web page.
	 * 
	 * @param jp
	 * @throws Exception
	 */
	private void parseItem(JsonParser jp) throws Exception {

		itemInfo = ItemInfo.parse(jp);
	}

	/**
	 * Parses the webmap data page.
	 * 
	 * @param jp
	 * @throws Exception
	 */
	private void parseData(JsonParser jp) throws Exception {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if ("operationalLayers".equals(name)) {
				operationalLayers = new ArrayList<Layer2>();
				// The list is created before the array check, so a non-array value leaves it empty
				// rather than null.
				JsonToken t = jp.nextToken();
				if (t == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						operationalLayers.add(Layer2.parse(jp));
					}
				}
			} else if ("baseMap".equals(name)) {
				// No nextToken here, because BaseMapInfo.parse advances from the field name
				// itself.
				baseMap = BaseMapInfo.parse(jp);
			} else if ("version".equals(name)) {
				version = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
	}

	/**
	 * ctor
	 * 
	 * @param webmapUrl
	 */
	public WebMap(URL webmapUrl) {

		try {
			JsonParser jp = JsonRequestHandler.requestJson(webmapUrl + "", null);

			// ensure we got begin object
			if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
				return;
			}

			parseItem(jp);

			// parse the data page now
			jp = JsonRequestHandler.requestJson(webmapUrl + "/data?f=json", null);

			// ensure we got begin object
			if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
				// Returning here keeps itemInfo but leaves the base map, layers and version null.
				return;
			}

			parseData(jp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		WebMap wm = new WebMap(
				new URL(args.length > 0 ? args[0] :
						"http://portal.example/sharing/content/items/62cc4d3b2ec14da9bab0ae60d26c412a"));
		BaseMapInfo bmi = wm.getBaseMap();
		// A null base map means the data request failed or never ran.
		if (bmi == null) {
			System.err.println("Web map could not be loaded from the given URL.");
			return;
		}
		bmi.getTitle();

		bmi.getBaseMapLayers();

		wm.getOperationalLayers();

	}
}
