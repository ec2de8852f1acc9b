package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.LayerLegendInfoCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class GroupLayerBase extends Layer {
	/**
	 * The list mirrors the native child order; position i here is native index i. Iterating it
	 * requires holding its lock.
	 */
	protected final List<Layer> innerLayers = Collections.synchronizedList(new ArrayList<Layer>());

	public GroupLayerBase(boolean isDynamic) {
		super(isDynamic);
	}

	public GroupLayerBase() {
	}

	public GroupLayerBase(long handle) {
		super(handle);
	}

	/**
	 * Returns the sublayers of this Layer, as a Layer array.
	 * 
	 * @return A Layer array of this layer's children.
	 */
	public Layer[] getLayers() {
		return innerLayers.toArray(new Layer[0]);
	}

	/**
	 * Tries to find, and return, the Layer with a matching name.
	 * 
	 * @param name
	 *            The name of a child layer to look for.
	 * 
	 * @return A Layer, or null, if a Layer can't be found with a name matching
	 *         the name parameter.
	 */
	public Layer getLayer(String name) {
		if (layerHandle != 0) {
			if (name != null && name.length() > 0) {
				// The native handle is matched to its Java wrapper. A native layer with no wrapper
				// yields null.
				long handle = nativeGetLayerByName(layerHandle, name);

				if (handle != 0) {
					synchronized (innerLayers) {
						for (Layer l : innerLayers) {
							if (l.layerHandle == handle) {
								return l;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns, if available, a Layer at a given index.
	 * 
	 * @param index
	 *            The index of the child Layer to return.
	 * @return A Layer, or null, if index is less than 0 or there is no such
	 *         layer at index.
	 */
	public Layer get(int index) {
		if (layerHandle != 0) {
			if (index < 0) {
				return null;
			}

			long handle = nativeGetLayerByIndex(layerHandle, index);

			if (handle != 0) {
				synchronized (innerLayers) {
					for (Layer l : innerLayers) {
						if (l.layerHandle == handle) {
							return l;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * True if there are no GroupLayers or Layers contained.
	 * 
	 * @return True if there are no GroupLayers or Layers contained.
	 */
	public boolean isEmpty() {
		return innerLayers.isEmpty();
	}

	public boolean contains(Layer layer) {
		return innerLayers.contains(layer);
	}

	/**
	 * The GroupLayer's child layer count.
	 * 
	 * @return The GroupLayer's child layer count.
	 */
	public int size() {
		if (layerHandle != 0) {
			// The count comes from the native layer, not from innerLayers.
			return nativeLayerCount(layerHandle);
		}

		return 0;
	}

	@Override
	public void setOpacity(float opacity) {
		if (layerHandle != 0) {
			nativeSetOpacity(layerHandle, opacity);

			synchronized (this) {
				// Each child's opacity is multiplied, not replaced: a child at 0.5 in a group set
				// to 0.8 becomes 0.4. Calling this again compounds the factor.
				propagateOpacity(this, opacity);
			}
		}
	}

	@Override
	public Envelope getFullExtent() {
		if (layerHandle != 0) {
			double[] extent = nativeGetGroupLayerFullExtent(layerHandle);
			// Four values are passed in order to the Envelope constructor. Anything else yields
			// null.
			if (extent != null && extent.length == 4) {
				return new Envelope(extent[0], extent[1], extent[2], extent[3]);
			}
		}

		return null;
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		// Prefer this layer's own spatial reference if it is set.
		if (super.getDefaultSpatialReference() != null) {
			return super.getDefaultSpatialReference();
		}

		// Falls back to the first child's reference only once that child is initialized.
		if ((innerLayers.size() > 0) && (innerLayers.get(0).isInitialized() == true))
			return innerLayers.get(0).getDefaultSpatialReference();

		return null;
	}

	/**
	 * @return The native layer handle.
	 */
	public long getID() {
		return layerHandle;
	}

	@Override
	public double getMinScale() {
		return 0;
	}

	@Override
	public double getMaxScale() {
		return 0;
	}

	@Override
	public LayerLegendInfoCollection getLegend() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void internalInit() {
		// do nothing
	}

	@Override
	public void recycle() {
		// Children are recycled before this layer's own native resources.
		recycleLayers();
		super.recycle();
	}

	@Override
	protected void setDefaultSpatialReference(SpatialReference defaultReference) {
		super.setDefaultSpatialReference(defaultReference);

		if (layerHandle != 0 && defaultReference != null) {
			nativeCheckSpatialReference(layerHandle, defaultReference.getID(), defaultReference.getText());
		}

	}

	protected int internalAdd(Layer layer) {
		// Adding a group to itself is rejected. The index returned by the native add positions the
		// Java entry, keeping both lists aligned.
		if (this == layer) {
			throw new RuntimeException("Cannot add a group layer to itself.");
		}

		if (layerHandle != 0 && layer != null && !doesExist(this, layer)) {
			int index = nativeAddLayer(layerHandle, layer.getLayerHandle());
			layer.setMap(getMap());
			innerLayers.add(index, layer);
			return index;
		}

		return -1;
	}

	protected boolean internalAddLayerAt(Layer layer, int index) {
		if (layerHandle != 0 && layer != null) {
			// An index below the size inserts, and equal to the size appends. A larger index
			// returns false without change. No duplicate check is made here.
			if (index < innerLayers.size()) {
				if (nativeInsertLayer(layerHandle, layer.layerHandle, index)) {
					layer.setMap(getMap());
					innerLayers.add(index, layer);
					return true;
				}
			} else if (index == innerLayers.size()) {
				nativeAddLayer(layerHandle, layer.layerHandle);
				layer.setMap(getMap());
				innerLayers.add(index, layer);
				return true;
			}
		}

		return false;
	}

	/**
	 * Searches by handle, recursing into child groups. A group child itself is never matched, only
	 * its contents.
	 */
	protected boolean doesExist(GroupLayerBase container, Layer layer) {
		for (int i = 0; i < container.size(); i++) {
			Layer testLayer = container.get(i);

			if (testLayer instanceof GroupLayerBase) {
				if (doesExist((GroupLayerBase) testLayer, layer)) {
					return true;
				}
				continue;
			}

			if (testLayer != null && testLayer.layerHandle == layer.layerHandle) {
				return true;
			}
		}

		return false;
	}

	protected void recycleLayers() {
		try {
			synchronized (innerLayers) {
				for (Layer l : innerLayers) {
					l.recycle();
				}
			}
		} finally {
			// Clearing in finally empties the list even if a child's recycle throws.
			innerLayers.clear();
		}
	}

	protected void graphicsLayerAddRequest(String layerName, int index) {
		GraphicsLayer gl = new GraphicsLayer();
		gl.setName(layerName);

		// An index at or past the end appends.
		if (index >= innerLayers.size()) {
			internalAdd(gl);
		} else {
			internalAddLayerAt(gl, index);
		}
	}

	private Layer findLayerByNameIgnoreCase(String layerName) {
		for (Layer l : innerLayers) {
			if (l.getName() != null && l.getName().equalsIgnoreCase(layerName)) {
				return l;
			}
		}

		return null;
	}

	private void propagateOpacity(GroupLayerBase parent, float opacity) {
		for (int i = 0; i < parent.size(); i++) {
			Layer child = parent.get(i);

			if (child instanceof GroupLayer) {
				propagateOpacity((GroupLayer) child, opacity);
			} else if (child != null) {
				child.setOpacity(opacity * child.getOpacity());
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		recycleLayers();
		super.finalize();
	}

	@Override
	protected void init(boolean visible, int[] visibleLayerIndices, String displayName, float opacity) {
		// do nothing
	}

	@Override
	protected void createNativeLayer() {
		setLayerHandle(nativeCreateLayer());
	}

	@Override
	protected void initializeNativeLayer() {
		// do nothing
	}

	@Override
	protected void setMap(JMap map) {
		super.setMap(map);

		// Children follow the group's map so that they are attached or detached with it.
		for (Layer l : innerLayers) {
			l.setMap(map);
		}
	}

	native long nativeCreateLayer();

	native long nativeGetLayerByName(long layerHandle, String name);

	native long nativeGetLayerByIndex(long layerHandle, int index);

	native int nativeLayerCount(long layerHandle);

	native int nativeAddLayer(long layerHandle, long layer);

	native boolean nativeInsertLayer(long layerHandle, long layer, int index);

	native void nativeRemoveLayer(long layerHandle, int index);

	native void nativeClear(long layerHandle);

	native double[] nativeGetGroupLayerFullExtent(long layerHandle);

	native boolean nativeCheckSpatialReference(long layerHandle, final int sr, String srText);
}
