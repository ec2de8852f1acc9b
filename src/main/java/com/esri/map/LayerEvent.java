/*
 * AWT event about a change to a LayerList, which is the event source. Depending on the constructor
 * it carries one changed layer, a map of changed layers keyed by integer, or neither, and the id
 * says whether layers were added or removed.
 */
package com.esri.map;

import java.awt.AWTEvent;
import java.util.Map;

public class LayerEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;

	private Layer changedLayer;
	private Map<Integer, Layer> changedLayers;

	/**
	 * Stays -1 unless setLayerIndex is called after construction.
	 */
	private int layerIndex = -1;

	public static final int LAYEREVENT_FIRST = 2000;

	/**
	 * Layer added to map.
	 */
	public static final int LAYEREVENT_LAYERADDED = LAYEREVENT_FIRST;

	/**
	 * Dont use this event type. Use LAYEREVENT_LAYERADDED here, too.
	 */
	public static final int LAYEREVENT_MULTIPLELAYERSADDED = LAYEREVENT_FIRST + 1;

	/**
	 * Layer removed from map.
	 */
	public static final int LAYEREVENT_LAYERREMOVED = LAYEREVENT_FIRST + 2;

	/**
	 * Dont use this event type. Use LAYEREVENT_LAYERREMOVED here, too.
	 */
	public static final int LAYEREVENT_MULTIPLELAYERSREMOVED = LAYEREVENT_FIRST + 3;

	/**
	 * Event ids span 2000 to 2003, so FIRST and LAST bound the range of ids this class uses.
	 */
	public static final int LAYEREVENT_LAST = LAYEREVENT_MULTIPLELAYERSREMOVED;

	public LayerEvent(LayerList source, Layer changedLayer, int id) {
		super(source, id);
		this.changedLayer = changedLayer;
	}

	/**
	 * Leaves both the single layer and the layer map null.
	 */
	public LayerEvent(LayerList source, int id) {
		super(source, id);
	}

	public LayerEvent(LayerList source, Map<Integer, Layer> changedLayers,
			int id) {
		super(source, id);
		this.changedLayers = changedLayers;
	}

	public int getLayerIndex() {
		return layerIndex;
	}

	public void setLayerIndex(int layerIndex) {
		this.layerIndex = layerIndex;
	}

	public Layer getChangedLayer() {
		return changedLayer;
	}

	public Map<Integer, Layer> getChangedLayers() {
		return changedLayers;
	}

}
