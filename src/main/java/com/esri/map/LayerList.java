package com.esri.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.EventListenerList;

/**
 * Maintains the list of layers added. <code>LayerList</code> is a java
 * dynamically extendable array. <code>LayerList</code> extends
 * <code>CopyOnWriteArrayList</code>.
 */
public class LayerList extends CopyOnWriteArrayList<Layer> {

	private static final long serialVersionUID = 1L;

	/**
	 * Message of the IllegalArgumentException that validateLayer throws for a layer that already
	 * reports a map.
	 */
	private static final String LAYER_ALREADY_IN_MAP_MESSAGE = "Layer is already in another map";
	
	/** single listener for all the Layer events */
	private EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Constructs an empty list.
	 */
	public LayerList() {
		super();
	}
	
	/**
	 * Constructs a list containing the elements of the specified collection, in
	 * the order they are returned by the collection's iterator.
	 * @param collection input collection of layers to include in the list.
	 */
	public LayerList(Collection<? extends Layer> collection) {
		super(collection);
	}

	/**
	 * Constructs a list holding a copy of the given array.
	 * @param elements  input array of layers to add to the list.
	 */
	public LayerList(Layer[] elements) {
		super(elements);
	}

	/**
	 * Adds <code>LayerListEventListener</code> to this model
	 * 
	 * @param l
	 */
	public void addLayerListEventListener(LayerListEventListener l) {
		// A null listener is ignored by EventListenerList, but adding the same listener twice
		// means it is notified twice.
		listenerList.add(LayerListEventListener.class, l);
	}

	/**
	 * Removes <code>LayerListEventListener</code> from this model
	 * 
	 * @param l
	 */
	public void removeLayerListEventListener(LayerListEventListener l) {
		listenerList.remove(LayerListEventListener.class, l);
	}
	
	@Override
	public Layer set(int index, Layer element) {
		// Validation runs before the replacement, so a rejected layer leaves the list unchanged.
		validateLayer(element);
		Layer layer = super.set(index, element);
		// A replacement is reported as a removal followed by an addition, both at the same index.
		fireLayerRemoved(layer, index);
		fireLayerAdded(element, index);
		return layer;
	}
	
	@Override
	public boolean add(Layer e) {
		validateLayer(e);
		boolean added = super.add(e);
		if (added) {
			// Appends report index -1 rather than the new position.
			fireLayerAdded(e, -1);
		}
		return added;
	}
	
	@Override
	public void add(int index, Layer element) {
		validateLayer(element);
		super.add(index, element);
		fireLayerAdded(element, index);
	}
	
	@Override
	public Layer remove(int index) {
		Layer layer = super.remove(index);
		fireLayerRemoved(layer, index);
		return layer;
	}
	
	@Override
	public boolean remove(Object o) {
		// The index must be read before removal. With duplicates it is the first occurrence, which
		// is also the one removed.
		int indexOfElement = super.indexOf(o);
		boolean removed = super.remove(o);
		// Only a Layer can have been removed, so no other argument fires an event.
		if (removed && o instanceof Layer) {
			fireLayerRemoved((Layer)o, indexOfElement);
		}
		return removed;
	}
	
	@Override
	public boolean removeAll(Collection<?> c) {
	    // Keys are indices before removal. The same layer listed twice in c collapses onto one
	    // key.
	    Map<Integer, Layer> removedLayers = new HashMap<Integer, Layer>();
	    
        for(Object object : c) {
            int indexOfElement = indexOf(object);
            
            // skip foreign objects
            if (indexOfElement > -1) {
                removedLayers.put(new Integer(indexOfElement), (Layer)object);
            }
        }
        
        // Listeners are notified before super.removeAll, so they still see these layers in the
        // list. Nothing fires when no argument is present.
        if (!removedLayers.isEmpty()) {
            fireMultipleLayersRemoved(removedLayers);
        }
        
        return super.removeAll(c);
	}
	
	@Override
	public void clear() {
	    Map<Integer, Layer> removedLayers = new HashMap<Integer, Layer>();
	    
	    // Indices are captured before clearing, because afterwards the list is empty.
	    for(int i=0; i<this.size(); i++) {
	        Layer removedLayer = this.get(i);
	        removedLayers.put(new Integer(i), removedLayer);
	    }
	    
        super.clear();

        // This fires even for a list that was already empty, passing an empty map.
        fireMultipleLayersRemoved(removedLayers);
	}
	
	@Override
	public boolean addIfAbsent(Layer e) {
		validateLayer(e);

		boolean added = super.addIfAbsent(e);
		
		if (added) {
		    // addIfAbsent appends, so the looked-up index is the last position, e.g. 3 for a list
		    // that held three layers.
		    int indexOfLayer = indexOf(e);
		    fireLayerAdded(e, indexOfLayer);
		}
		
		return added;
	}
	
	@Override
	public boolean retainAll(Collection<?> c) {
	    // Records every layer not in c with its current index. Listeners are notified before
	    // super.retainAll removes them.
	    Map<Integer, Layer> removedLayers = new HashMap<Integer, Layer>();
	    
        for(int i=0; i<this.size(); i++) {
            final Layer layer = this.get(i);
            
            if(!c.contains(layer)) {
                removedLayers.put(new Integer(i), layer);
            }
        }
        
        if (!removedLayers.isEmpty()) {
            fireMultipleLayersRemoved(removedLayers);
        }
        
        return super.retainAll(c);
	}

	@Override
	public int addAllAbsent(Collection<? extends Layer> c) {
	    Map<Integer, Layer> addedLayers = new HashMap<Integer, Layer>();
	    // Predicted positions start at the current end. With 2 layers present, the first new layer
	    // is keyed 2 and the next 3.
	    int index = this.size();
	    
        for(Object object : c) {
            if(!this.contains(object)) {
                Layer layer = (Layer)object;
                // Every absent layer is validated before anything is added, so one rejected layer
                // leaves the list unchanged.
                validateLayer(layer);
                addedLayers.put(new Integer(index++), layer);
            }
        }
        
        if (!addedLayers.isEmpty()) {
            fireMultipleLayersAdded(addedLayers);
        }
        
        return super.addAllAbsent(c);
	}
	
	@Override
	public boolean addAll(Collection<? extends Layer> c) {
		for (Layer layer : c) {
			validateLayer(layer);
		}
		boolean addedAll = super.addAll(c);
		
		Map<Integer, Layer> layers = new HashMap<Integer, Layer>();
		
		if(addedAll) {
			for (Layer layer : c) {
				validateLayer(layer);
				// indexOf returns the first occurrence, so a layer present before addAll is keyed
				// at its earlier position.
				layers.put(new Integer(indexOf(layer)), layer);
			}
			
			fireMultipleLayersAdded(layers);
		}
		
		return addedAll;
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends Layer> c) {
		for (Layer layer : c) {
			validateLayer(layer);
		}
		boolean addedAll = super.addAll(index, c);
		Map<Integer, Layer> layers = new HashMap<Integer, Layer>();
		
		if(addedAll) {
			for(Layer layer : c) {
				validateLayer(layer);
				// As in addAll(Collection), keys are first-occurrence indices and need not fall
				// inside the inserted range.
				layers.put(new Integer(indexOf(layer)), layer);
			}
			
			fireMultipleLayersAdded(layers);
		}
		
		return addedAll;
	}
	
	/**
	 * Notifies that Layer is added to map.
	 * 
	 * @param layer
	 */
	protected void fireLayerAdded(Layer layer, int index) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// Entries come in class/listener pairs, so the listener for type slot i is at i + 1.
			if (listeners[i] == LayerListEventListener.class) {
				LayerEvent e = new LayerEvent(this, layer, LayerEvent.LAYEREVENT_LAYERADDED);
				e.setLayerIndex(index);
				((LayerListEventListener) listeners[i + 1]).layerAdded(e);
			}
		}		
	}
	
	/**
	 * Notifies that multiple Layers have been added to the map
	 * 
	 * @param layers mapping between layer index (in the map) and the layers 
	 */
	protected void fireMultipleLayersAdded(Map<Integer, Layer> layers) {
		Object[] listeners = listenerList.getListenerList();
		
		// Same pair layout as fireLayerAdded. The most recently registered listener is notified
		// first.
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == LayerListEventListener.class) {
				LayerEvent event = new LayerEvent(this, layers, LayerEvent.LAYEREVENT_LAYERADDED);
				((LayerListEventListener)listeners[i + 1]).multipleLayersAdded(event);
			}
		}
	}
	
	/**
	 * Notify layer is removed.
	 * 
	 * @param layer the layer that has been removed
	 */
	protected void fireLayerRemoved(Layer layer, int index) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LayerListEventListener.class) {
				LayerEvent e = new LayerEvent(this, layer, LayerEvent.LAYEREVENT_LAYERREMOVED);
				e.setLayerIndex(index);
				((LayerListEventListener) listeners[i + 1]).layerRemoved(e);
			}
		}		
	}
	
	/**
	 * Notifies that multiple layers have been removed from the list
	 * 
	 * @param layers mapping between layer index (from the map) and the layers 
	 */
	protected void fireMultipleLayersRemoved(Map<Integer, Layer> layers) {
		Object[] listeners = listenerList.getListenerList();
		
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == LayerListEventListener.class) {
				LayerEvent event = new LayerEvent(this, layers, LayerEvent.LAYEREVENT_MULTIPLELAYERSREMOVED);
				((LayerListEventListener)listeners[i + 1])
						.multipleLayersRemoved(event);
			}
		}		
	}
	
	/**
	 * check whether the layer that is being added has any null reference or whether the layer
	 * is already part of a different map.
	 */
	private void validateLayer(Layer layer) {
		// Nulls are rejected before the list is touched.
		if(layer == null) {
			throw new NullPointerException("Layer list does not support null entries");
		}
		
		// Only layers whose getMap() returns null are accepted.
		if(layer.getMap() != null) {
			// added Layer is not supported as it already belongs to some other map
			throw new IllegalArgumentException(LAYER_ALREADY_IN_MAP_MESSAGE);
		}		
	}
}
