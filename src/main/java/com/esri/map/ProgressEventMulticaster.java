package com.esri.map;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

public class ProgressEventMulticaster extends AWTEventMulticaster implements ProgressEventListener{
	
	protected ProgressEventMulticaster(EventListener a, EventListener b) {
		super(a, b);
	}

	/**
	 * Adds progress-listener-a with progress-listener-b and
	 * returns the resulting multicast listener.
	 * @param a progress listener-a
	 * @param b progress listener-b
	 */    
	public static ProgressEventListener add(ProgressEventListener a, ProgressEventListener b) {
		return (ProgressEventListener) addInternal(a, b);
	}

	/**
	 * Removes the old progress listener from listener-l and returns the resulting
	 * multicast listener.
	 * @param l listener-l
	 * @param oldl the progress listener being removed
	 */    
	public static ProgressEventListener remove(ProgressEventListener l, ProgressEventListener oldl) {
		return (ProgressEventListener) removeInternal(l, oldl);
	}

	@Override
	public void progress(ProgressEvent progressEvent) {
		// Listeners are called in order a then b, and either side may itself be a multicaster.
		if (a != null) ((ProgressEventListener) a).progress(progressEvent);
		if (b != null) ((ProgressEventListener) b).progress(progressEvent);
	}
	
    /**
     * A null side yields the other listener unchanged, so one listener needs no multicaster
     * wrapper.
     */
    protected static EventListener addInternal(EventListener a,
			EventListener b) {
		if (a == null)  return b;
		if (b == null)  return a;
		return new ProgressEventMulticaster(a, b);
	}
    
    @Override
    protected EventListener remove(EventListener oldl) {
		// Removal compares by identity; if the listener is nested, both branches are rebuilt, and
		// this same object is returned when nothing was removed.
		if (oldl == a)  return b;
		if (oldl == b)  return a;
		EventListener a2 = removeInternal(a, oldl);
		EventListener b2 = removeInternal(b, oldl);
		if (a2 == a && b2 == b) {
			return this;	// it's not here
		}
		return addInternal(a2, b2);
	}
}
