/*
 * Parses one layer entry of a legend response into its name, type, scale range, id and legend
 * items. Each item is parsed with a reference back to this layer. The item uses that reference,
 * together with the stored service URL and layer id, to resolve relative image paths.
 */
package com.esri.core.internal.value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
* Represents an item of the Dynamic Legend response JSON
*/
public class LayerLegendInfo {

	private String layerName;
	private String layerType;
	/**
	 * Only the parser fills this list, and the getter hands out a read-only view of it.
	 */
	private ArrayList<LegendItemInfo> legendItemInfos = new ArrayList<LegendItemInfo>();
	private double maxScale;
	private double minScale;
	private int layerId;
	private String serviceUrl;

	private LayerLegendInfo() {}
	
	/**
	 * The service URL is not part of the layer JSON, so the caller passes it in to build the
	 * items' image URLs.
	 */
	private LayerLegendInfo(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
	public String getLayerName() {
		return layerName;
	}
	
	public String getLayerType() {
		return layerType;
	}
	
	public List<LegendItemInfo> getLegendItemInfos() {		
		return Collections.unmodifiableList(legendItemInfos);
	}
	
	public double getMaxScale() {
		return maxScale;
	}
	
	public double getMinScale() {
		return minScale;
	}
	
	public int getLayerId() {
		return layerId;
	}
	
	public String getServiceUrl() {
		return serviceUrl;
	}

	public static LayerLegendInfo fromJson(JsonParser jp, String serviceUrl) throws Exception {				
		if (!JsonUtils.isStartObject(jp)) {
			return null; 
		} 
		
		LayerLegendInfo lli = new LayerLegendInfo(serviceUrl);
		
		// Unknown fields are skipped whole with skipChildren. Numeric fields that the JSON leaves
		// out stay at 0.
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String t = jp.getCurrentName();
			jp.nextToken();
			
			if ("layerId".equals(t)) {
				lli.layerId = jp.getIntValue();
			} else if ("layerName".equals(t)) {
				lli.layerName = jp.getText();
			} else if ("layerType".equals(t)) {
				lli.layerType = jp.getText();
			} else if ("minScale".equals(t)) {
				lli.minScale = jp.getDoubleValue();
			} else if ("maxScale".equals(t)) {
				lli.maxScale = jp.getDoubleValue();
			} else if ("legend".equals(t)) {				
				// Each array element is handed to LegendItemInfo.fromJson while the parser sits on
				// that element's first token.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while(jp.nextToken() != JsonToken.END_ARRAY) {
						lli.legendItemInfos.add(LegendItemInfo.fromJson(jp, lli));
					}
				}
			} else {
				jp.skipChildren();
			}
		}
		
		return lli;
	}
}
