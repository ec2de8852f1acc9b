/*
 * Builds the list of dynamic layer entries for the visible layers by matching stored entries to
 * layer visibility by id.
 */
package com.esri.core.internal.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DynamicLayerInfoCollection extends KeyedInfoCollection<DynamicLayerInfo> {
	
	public DynamicLayerInfoCollection(Collection<com.esri.map.LayerInfo> infos) {
		super(infos);
	}
	
	public DynamicLayerInfoCollection(Collection<com.esri.map.LayerInfo> infos, boolean all) {
		super(infos, all);
	}
	
	public List<DynamicLayerInfo> getVisibleList() {
		List<DynamicLayerInfo> list = new ArrayList<DynamicLayerInfo>();
		
		Map<Integer, DynamicLayerInfo> infoMap = this.getDynamicLayerItemInfos();
		Map<Integer, com.esri.map.LayerInfo> layersMap = this.getLayersList();
		
		// Each stored entry is looked up by its id in the layers map and kept only if that layer
		// is visible, so the order follows the key iteration of the maps.
		for (Integer id : infoMap.keySet()) {
			com.esri.map.LayerInfo layerInfo = layersMap.get(id);
			if(layerInfo.isVisible())
				list.add(infoMap.get(id));		
		}
		
		// visible layers without a dynamic entry get a default one
		for(com.esri.map.LayerInfo layerInfo : layersMap.values()) {
			// Example: if layers 0, 1 and 2 are visible and only 1 is stored, the list holds the
			// stored entry for 1 and then new entries for 0 and 2.
			if(layerInfo.isVisible() && !infoMap.containsKey(layerInfo.getId())) {
				list.add(getDefaultItem(layerInfo.getId()));
			}
		}
		
		return list;
	}

	@Override
	protected DynamicLayerInfo getDefaultItem(int id) {
		return new DynamicLayerInfo(id);
	}
}
