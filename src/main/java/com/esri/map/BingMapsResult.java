/*
 * Holds one imagery metadata record from a Bing Maps response, filled by fromJson and then read
 * through plain getters. fromJson walks one JSON object key by key, storing the recognised fields
 * and skipping any other value, so keys that are absent keep their defaults (null or 0).
 */
package com.esri.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.bing.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The result of a call to the Bing Maps server. The BingMapsResult is a single
 * set of metadata for a single Bing map imagery.
 */
public class BingMapsResult implements Result, Serializable {

	private static final long serialVersionUID = 1L;

	private String imageUrl;

	/**
	 * Starts as an empty array, so callers that check its length never see null when the response
	 * lacks the key.
	 */
	private String[] imageUrlSubdomains = new String[0];

	private int imageWidth;

	private int imageHeight;

	private String vintageEnd;

	private String vintageStart;

	private int zoomMin;

	private int zoomMax;

	public String getImageUrl() {
		return imageUrl;
	}

	public String[] getImageUrlSubdomains() {
		return imageUrlSubdomains;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public String getVintageEnd() {
		return vintageEnd;
	}

	public String getVintageStart() {
		return vintageStart;
	}

	public int getZoomMin() {
		return zoomMin;
	}

	public int getZoomMax() {
		return zoomMax;
	}

	@Override
	public void fromJson(JsonParser jsonParser, int maxLevel) throws Exception {
		// The parser must already be positioned on the object's opening brace; anything else is
		// rejected before any field is read.
		if (!JsonUtils.isStartObject(jsonParser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		// Each pass reads a field name, then advances onto its value, so every branch below sees
		// the value as the current token.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("imageUrl".equals(currentName)) {
				imageUrl = jsonParser.getText();
			} else if ("imageUrlSubdomains".equals(currentName)) {
				// json array
				// entry is a string
				List<String> stringList = new ArrayList<String>();
				// Each token up to the closing bracket is taken as one subdomain string; e.g. an
				// array of two strings gives a two-element array.
				while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					stringList.add(jsonParser.getText());
				imageUrlSubdomains = stringList.toArray(new String[0]);
			} else if ("imageWidth".equals(currentName)) {
				// entry is int
				imageWidth = jsonParser.getIntValue();
			} else if ("imageHeight".equals(currentName)) {

				// entry is int
				imageHeight = jsonParser.getIntValue();
			} else if ("vintageStart".equals(currentName)) {
				// entry is string
				vintageStart = jsonParser.getText();
			} else if ("vintageEnd".equals(currentName)) {
				// entry is string
				vintageEnd = jsonParser.getText();
			} else if ("zoomMin".equals(currentName)) {
				// entry is int
				zoomMin = jsonParser.getIntValue();
			} else if ("zoomMax".equals(currentName)) {
				// entry is int
				zoomMax = jsonParser.getIntValue();
			} else {

				// Skips an unknown value, including a whole nested object or array, so the loop
				// resumes at the next field name.
				jsonParser.skipChildren();
			}
		}
	}

	@Override
	public String toString() {
		// Arrays.toString prints the subdomains' contents rather than the array reference.
		return "BingMapsResult [imageUrl=" + imageUrl
				+ ", imageUrlSubdomains=" + Arrays.toString(imageUrlSubdomains)
				+ ", imageWidth=" + imageWidth + ", imageHeight=" + imageHeight
				+ ", vintageEnd=" + vintageEnd + ", vintageStart="
				+ vintageStart + ", zoomMin=" + zoomMin + ", zoomMax="
				+ zoomMax + "]";
	}

}
