/*
 * Event sent to stop-complete listeners, with the stopped LocalService as its source, which
 * getService casts back.
 */
package com.esri.client.local;

import java.awt.AWTEvent;

public class LocalServiceStopCompleteEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * All three ids equal RESERVED_ID_MAX plus one, which is 2000.
	 */
	public static final int LOCALSERVICESTOPCOMPLETE_FIRST = AWTEvent.RESERVED_ID_MAX + 1;
    public static final int LOCALSERVICESTOPCOMPLETE = LOCALSERVICESTOPCOMPLETE_FIRST;
	public static final int SERVERMESSAGE_LAST = LOCALSERVICESTOPCOMPLETE_FIRST;

	public LocalServiceStopCompleteEvent(LocalService source, int id) {
		super(source, id);
	}
		
	public LocalService getService() {
		return (LocalService)this.getSource();
	}
}
