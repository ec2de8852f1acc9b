/*
 * Builds a list with one LayerTimeOptions per layer in the inherited layer map, taking the stored
 * options for each layer's id and falling back to a new default object when none is stored;
 * subclasses the keyed collection only to supply that default.
 */
package com.esri.core.internal.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DynamicLayerList extends KeyedInfoCollection<LayerTimeOptions> {
	public DynamicLayerList(
			final Collection<com.esri.map.LayerInfo> layersList,
			final boolean autoStart) {
		super(layersList, autoStart);
	}

	public DynamicLayerList(final Collection<com.esri.map.LayerInfo> layersList) {
		super(layersList);
	}

	/*
	 * Returns one item per layer: the stored item for the layer's id, or a
	 * default item when none is stored.
	 */
	public List<LayerTimeOptions> getLayerItems() {
		ArrayList<LayerTimeOptions> options = new ArrayList<LayerTimeOptions>();

		final Map<Integer, LayerTimeOptions> storedOptions = getDynamicLayerItemInfos();

		final Map<Integer, com.esri.map.LayerInfo> layersList = getLayersList();
		final Collection<com.esri.map.LayerInfo> layers = layersList.values();
		// The result follows the iteration order of the layer map's values and always has exactly
		// one entry per layer, so an empty layer map gives an empty list.
		for (final com.esri.map.LayerInfo layer : layers) {
			final LayerTimeOptions opt = storedOptions
					.get(layer.getId());
			if (opt != null) {
				options.add(opt);
			} else {
				// The default object is only added to the returned list and never put into the
				// stored map, so every call builds fresh defaults for layers without stored
				// options.
				options.add(getDefaultItem(layer.getId()));
			}
		}
		return options;
	}

	@Override
	protected LayerTimeOptions getDefaultItem(final int layerID) {
		return new LayerTimeOptions(layerID);
	}

}
