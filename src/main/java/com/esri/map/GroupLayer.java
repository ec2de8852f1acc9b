package com.esri.map;

import java.util.Collection;

public class GroupLayer extends GroupLayerBase {
	/**
	 * Returns the native index, or -1 if the layer is null, already in the tree, or the group has
	 * no native layer.
	 */
	public synchronized int add(Layer layer) {
		return internalAdd(layer);
	}

	public synchronized void addAll(Collection<? extends Layer> layers) {
		// Null layers and layers already present anywhere in the tree are skipped.
		if (layerHandle != 0 && layers != null && layers.size() > 0) {
			for (Layer l : layers) {
				if (l != null && !doesExist(this, l)) {
					internalAdd(l);
				}
			}
		}
	}

	public synchronized boolean addLayerAt(Layer layer, int index) {
		return internalAddLayerAt(layer, index);
	}

	/**
	 * Removes all layers from this GroupLayer.
	 */
	public synchronized void clear() {
		// The native children are cleared first; then each Java child is detached from the map.
		if (layerHandle != 0) {
			synchronized (innerLayers) {
				nativeClear(layerHandle);

				for (Layer l : innerLayers) {
					l.setMap(null);
				}

				innerLayers.clear();
			}
		}
	}

	/**
	 * Removes a Layer from this GroupLayer at a given index.
	 * 
	 * @param index
	 *            The given index of the sublayer.
	 */
	public void remove(int index) {
		if (layerHandle != 0) {
			// An index at or beyond the size is ignored.
			if (innerLayers.size() > 0 && index < innerLayers.size()) {
				Layer l = innerLayers.get(index);

				if (l != null) {
					l.setMap(null);
					nativeRemoveLayer(layerHandle, index);
					synchronized (innerLayers) {
						innerLayers.remove(index);
					}
				}
			}
		}
	}

	/**
	 * Removes the layer with the given name.
	 * 
	 * @param name
	 *            The name of the layer to remove.
	 */
	public void remove(String name) {
		if (layerHandle != 0 && innerLayers.size() > 0 && name != null && name.length() > 0) {
			Layer layer = getLayer(name);
			if (layer != null) {
				synchronized (innerLayers) {
					// The index is looked up under the list lock, so the native and Java lists
					// remove the same position.
					int index = innerLayers.indexOf(layer);
					if (index >= 0) {
						layer.setMap(null);
						nativeRemoveLayer(layerHandle, index);
						innerLayers.remove(index);
					}
				}
			}
		}
	}
}
