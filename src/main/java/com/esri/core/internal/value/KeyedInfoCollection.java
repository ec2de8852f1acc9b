package com.esri.core.internal.value;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection of entries keyed by map service layer id, next to the map service layers they
 * belong to. Adding an entry replaces the one stored under the same id.
 */
public abstract class KeyedInfoCollection<T extends LayerInfoItem> extends AbstractCollection<T> {

	private final Map<Integer, com.esri.map.LayerInfo> layersList = new LinkedHashMap<Integer, com.esri.map.LayerInfo>();

	private final Map<Integer, T> itemInfos = new LinkedHashMap<Integer, T>();

	/**
	 * Starts with no entries.
	 * 
	 * @param infos
	 *            the layers of the map service; may be null.
	 */
	public KeyedInfoCollection(Collection<com.esri.map.LayerInfo> infos) {
		this(infos, false);
	}

	/**
	 * @param infos
	 *            the layers of the map service; may be null.
	 * @param all
	 *            true to start with a default entry for every layer.
	 */
	public KeyedInfoCollection(Collection<com.esri.map.LayerInfo> infos, boolean all) {
		if (infos != null) {
			for (com.esri.map.LayerInfo info : infos) {
				layersList.put(info.getId(), info);
				if (all) {
					itemInfos.put(info.getId(), getDefaultItem(info.getId()));
				}
			}
		}
	}

	/**
	 * @return the stored entries by layer id (the live map).
	 */
	protected Map<Integer, T> getDynamicLayerItemInfos() {
		return itemInfos;
	}

	/**
	 * @return the map service layers by layer id (the live map).
	 */
	protected Map<Integer, com.esri.map.LayerInfo> getLayersList() {
		return layersList;
	}

	/**
	 * @param id
	 *            a layer id.
	 * @return a new entry with default values for the layer.
	 */
	protected abstract T getDefaultItem(int id);

	/**
	 * Stores the entry under its id, replacing any entry stored there.
	 */
	@Override
	public boolean add(T item) {
		return itemInfos.put(item.getId(), item) != item;
	}

	@Override
	public Iterator<T> iterator() {
		return itemInfos.values().iterator();
	}

	@Override
	public int size() {
		return itemInfos.size();
	}
}
