package com.esri.map;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/**
 * Allows to multicast <code>MapEvent</code> to many listeners. 
 */
public class MapEventMulticaster extends AWTEventMulticaster implements
		MapEventListener {

	protected MapEventMulticaster(EventListener a, EventListener b) {
		super(a, b);
	}

	/**
	 * adds <code>MapEventListener</code> to get 
	 * multicast events (MapEvent)
	 * @param a event listener
	 * @param b event listener
	 * @return  newly created AWTEventMulticaster instance
	 */
	public static MapEventListener add(MapEventListener a, MapEventListener b) {
		// This resolves to this class's addInternal, so two non-null listeners yield a
		// MapEventMulticaster and the cast holds.
		return (MapEventListener) addInternal(a, b);
	}

	/**
	 *  removes <code>MapEventListener</code>
	 * @param l the original listener list
	 * @param oldl the listener being removed
	 * @return resulting listener list
	 */
	public static MapEventListener remove(MapEventListener l, MapEventListener oldl) {
		return (MapEventListener) removeInternal(l, oldl);
	}

	@Override
	public void mapReady(MapEvent event) {
		// a is notified before b. Because add puts the existing chain in a, earlier listeners hear
		// first.
		if (a != null) {
			((MapEventListener) a).mapReady(event);
		}
		if (b != null) {
			((MapEventListener) b).mapReady(event);
		}
	}
		
	@Override
	public void mapDispose(MapEvent event) {
		if (a != null) {
			((MapEventListener) a).mapDispose(event);
		}
		if (b != null) {
			((MapEventListener) b).mapDispose(event);
		}
	}

	@Override
	public void mapExtentChanged(MapEvent event) {
		if (a != null) {
			((MapEventListener) a).mapExtentChanged(event);
		}
		if (b != null) {
			((MapEventListener) b).mapExtentChanged(event);
		}
	}

	/**
	 * Returns the resulting multicast listener from adding listener-a and
	 * listener-b together. If listener-a is null, it returns listener-b; If
	 * listener-b is null, it returns listener-a If neither are null, then it
	 * creates and returns a new MapEventMulticaster instance which chains a
	 * with b.
	 */
	protected static EventListener addInternal(EventListener a, EventListener b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return new MapEventMulticaster(a, b);
	}

	/**
	 * Overridden so rebuilt chains go through this class's addInternal and still implement
	 * MapEventListener.
	 */
	@Override
	protected EventListener remove(EventListener oldl) {
		// verify that oldl is actually in chain
		if (oldl == a) {
			return b;
		} else if (oldl == b) {
			return a;
		}
		// Neither side matches directly, so oldl is removed from nested chains on both sides.
		EventListener a2 = removeInternal(a, oldl);
		EventListener b2 = removeInternal(b, oldl);
		if (a2 == a && b2 == b) {
			// nothing has changed
			return this;
		}
		return addInternal(a2, b2);
	}
}
