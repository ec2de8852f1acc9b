/*
 * Parses a full legend response into per-layer legend entries keyed by layer id, which can be
 * looked up by id or read as a list. Only the layers array is read, and other top-level fields are
 * skipped.
 */
package com.esri.core.internal.value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
* Represents the full Dynamic Legend response JSON
*/
public class LayerLegendInfoCollection {

	private HashMap<Integer, LayerLegendInfo> layerLegendInfoMap = new HashMap<Integer, LayerLegendInfo>();

	private LayerLegendInfoCollection() {}
	
	public List<LayerLegendInfo> getLayerLegendInfos() {
		// Returns a new list each time, so callers cannot change the map. The order follows the
		// HashMap, not the order of the response.
		return new ArrayList<LayerLegendInfo>(layerLegendInfoMap.values());
	}
	
	/**
	 * Returns null when no layer with that id was parsed.
	 */
	public LayerLegendInfo getLayerLegendInfo(int layerId) {
		return layerLegendInfoMap.get(layerId);
	}
	
	public static LayerLegendInfoCollection fromJson(JsonParser jp, String serviceUrl) throws Exception {
		LayerLegendInfoCollection llic = new LayerLegendInfoCollection();
		
		// A null parser, or one not at the start of an object, gives an empty collection rather
		// than null.
		if (jp == null || !JsonUtils.isStartObject(jp)) {
			return llic; 
		}
		
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String t = jp.getCurrentName();
			jp.nextToken();
			
			if ("layers".equals(t)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while(jp.nextToken() != JsonToken.END_ARRAY) {
						LayerLegendInfo li = LayerLegendInfo.fromJson(jp, serviceUrl);
						if (li != null) {
							// Entries are keyed by layer id, so a later entry with a repeated id
							// replaces the earlier one.
							llic.layerLegendInfoMap.put(li.getLayerId(), li);
						}
					}
				}
			} else {
				jp.skipChildren();
			}
		}
		
		return llic;
	}
}
