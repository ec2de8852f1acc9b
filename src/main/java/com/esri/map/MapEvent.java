package com.esri.map;

import com.esri.core.geometry.Envelope;

import java.awt.AWTEvent;

/**
 * <code>MapEvent</code> is used to transfer information regarding a <code>MapEvent</code>.
 */
public class MapEvent extends AWTEvent {

	private static final long serialVersionUID = 1L;

	/** MAPEVENT_FIRST */
	public static final int MAPEVENT_FIRST = 2000;
	/** MAPEVENT_READY */
	public static final int MAPEVENT_READY = 2000;
	/** MAPEVENT_EXTENT_CHANGED */
	public static final int MAPEVENT_EXTENT_CHANGED = 2001;
	/** MAPEVENT_ALLLAYERSREMOVED */
	public static final int MAPEVENT_ALLLAYERSREMOVED = 2002;
	/** MAPEVENT_PAN_ENDED */
	public static final int MAPEVENT_PAN_ENDED = 2003;
	/** MAPEVENT_ZOOM_COMPLETED */
	public static final int MAPEVENT_ZOOM_COMPLETED = 2004;
	/**  MAPEXTENT_LAST*/
	public static final int MAPEXTENT_LAST = 2004;
	/** MAPEVENT_DISPOSE */
	public static final int MAPEVENT_DISPOSE = 2005;

	/**
	 * Constructs a MapEvent
	 * @param jMap a <code>JMap</code> object
	 * @param id map is defined by {@link #MAPEVENT_READY MAPEVENT_READY}, {@link #MAPEVENT_ALLLAYERSREMOVED MAPEVENT_ALLLAYERSREMOVED},
	 *  {@link #MAPEVENT_EXTENT_CHANGED MAPEVENT_EXTENT_CHANGED}.
	 */
	public MapEvent(JMap jMap, int id) {		
		// The source is always a JMap, which getExtent relies on when it casts getSource().
		super(jMap, id);		
	}

	/**
	 * Returns visible Map extent. visible Map extent is defined whenever Map
	 * View is refreshed.
	 * 
	 * @return To get envelope object.
	 */
	public Envelope getExtent() {
		// The extent is read from the map at call time, not stored in the event, so it may differ
		// from the extent when the event fired.
		return ((JMap)getSource()).getExtent();
	}

}
