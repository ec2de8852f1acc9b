/*
 * Chains initialize-complete listeners into a binary tree of nodes built on AWTEventMulticaster.
 * Adding to a null chain returns the listener itself, so one listener is stored unwrapped. A node
 * delivers to a and then to b, so listeners hear an event in the order they were added.
 */
package com.esri.map;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

public class LayerEventMulticaster extends AWTEventMulticaster implements
		LayerInitializeCompleteListener {

	protected LayerEventMulticaster(EventListener a, EventListener b) {
		super(a, b);
	}

	public static LayerInitializeCompleteListener add(
			LayerInitializeCompleteListener a,
			LayerInitializeCompleteListener b) {
		return (LayerInitializeCompleteListener) addInternal(a, b);
	}

	public static LayerInitializeCompleteListener remove(
			LayerInitializeCompleteListener l,
			LayerInitializeCompleteListener oldl) {
		return (LayerInitializeCompleteListener) removeInternal(l, oldl);
	}

	@Override
	public void layerInitializeComplete(LayerInitializeCompleteEvent event) {
		if (a != null)
			((LayerInitializeCompleteListener) a)
					.layerInitializeComplete(event);
		if (b != null)
			((LayerInitializeCompleteListener) b)
					.layerInitializeComplete(event);
	}

	/**
	 * Hides the AWT version so new nodes are of this class; the cast in add needs nodes that
	 * implement LayerInitializeCompleteListener.
	 */
	protected static EventListener addInternal(EventListener a, EventListener b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return new LayerEventMulticaster(a, b);
	}

	/**
	 * Matches by identity. A direct child collapses the node into its sibling; otherwise both
	 * sides recurse and the tree is rebuilt. Example: ((A,B),C) without B becomes (A,C).
	 */
	@Override
	protected EventListener remove(EventListener oldl) {
		if (oldl == a)
			return b;
		if (oldl == b)
			return a;
		EventListener a2 = removeInternal(a, oldl);
		EventListener b2 = removeInternal(b, oldl);
		if (a2 == a && b2 == b) {
			return this; // it's not here
		}
		return addInternal(a2, b2);
	}

}
