/*
 * Holds one legend item of a layer: a label, an image location or inline image data, a content
 * type and the values the item stands for. The image URL is resolved on first use against the
 * owning layer's service URL and id. Image bytes are either taken from inline data or fetched from
 * that URL and Base64-encoded. The URL and the bytes are both cached once obtained.
 */
package com.esri.core.internal.value;

import java.util.ArrayList;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.util.JsonUtils;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
* Represents the legend item of a layer of the Dynamic Legend response JSON
*/
public class LegendItemInfo {

	private String label;
	private String url;
	private String imageUrl;
	/**
	 * Inline imageData text is stored as its bytes, and fetched images are Base64-encoded before
	 * they are stored.
	 */
	private byte[] imageBytes;
	private String contentType;
	private ArrayList<String> values = new ArrayList<String>();
	private LayerLegendInfo layerLegendInfo;
	
	private LegendItemInfo() {}
	
	private LegendItemInfo(LayerLegendInfo layerLegendInfo) {
		this.layerLegendInfo = layerLegendInfo;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Built on first call and cached; null for an item without url (a WMS layer that names no
	 * legend URL).
	 */
	public String getImageUrl() {
		if (imageUrl == null && url != null) {
			imageUrl = buildImageUrl();
		}
		
		return imageUrl;
	}
	
	public byte[] getImageBytes() {
		// Fetches only when no bytes are cached. A failed fetch is swallowed and leaves the field
		// null, so a later call tries again.
		if (imageBytes == null) {
			try {
				String s = getImageUrl();
				if (s != null && s.length() > 0) {
					imageBytes = Base64
							.encodeBase64(TokenAwareRequestHandler.getBytes(s,
									null));
				}
			} catch (Exception e) {
				// ignore
			}
		}		
		
		return imageBytes;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in this item.
	 */
	public ArrayList<String> getValues() {
		return values;
	}
	
	public static LegendItemInfo fromJson(JsonParser jp, LayerLegendInfo layerLegendInfo) throws Exception {	
		if (!JsonUtils.isStartObject(jp)) {
			return null; 
		} 
		
		LegendItemInfo lii = new LegendItemInfo(layerLegendInfo);
		
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String t = jp.getCurrentName();
			jp.nextToken();
			
			if ("label".equals(t)) {
				lii.label = jp.getText();
			} else if ("url".equals(t)) {
				lii.url = jp.getText();
			} else if ("imageData".equals(t)) {
				String imageData = jp.getText();
				// getBytes with no argument uses the platform's default charset.
				lii.imageBytes = imageData.getBytes();
			} else if ("contentType".equals(t)) {
				lii.contentType = jp.getText();
			} else if ("values".equals(t)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while(jp.nextToken() != JsonToken.END_ARRAY) {
						lii.values.add(jp.getText());
					}
				}
			} else {
				jp.skipChildren();
			}
		}
		
		return lii;
	}
	 
	private String buildImageUrl() {

		String legendImageUrl = url;
		
		// Any url that does not contain "http" is treated as relative. Example: with service URL
		// S, layer id 3 and url abc.png, the result is S/3/images/abc.png.
		if (!url.contains("http")) {
			//partial url, prefix it with the service url and layer id
			legendImageUrl = String.format("%s/%d/images/%s", layerLegendInfo.getServiceUrl(),layerLegendInfo.getLayerId(), url);
		}
		return legendImageUrl;
	}
}
