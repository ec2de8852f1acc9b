/*
 * Implements every LayerListEventListener callback as an empty method, so a subclass overrides
 * only the layer-list notifications it needs.
 */
package com.esri.map;

/**
 * Empty adapter class for the <code>LayerListEventListener</code> interface.
 */
public class LayerListEventListenerAdapter implements
		LayerListEventListener {

	@Override
	public void layerAdded(LayerEvent event) {}

	@Override
	public void multipleLayersAdded(LayerEvent event) {}

	@Override
	public void layerRemoved(LayerEvent event) {}

	/**
	 * Ignores the batch removals that LayerList reports from clear, removeAll and retainAll.
	 */
	@Override
	public void multipleLayersRemoved(LayerEvent event) {}
}
