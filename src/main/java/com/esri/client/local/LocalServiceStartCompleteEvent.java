/*
 * Event sent to start-complete listeners. Its source is the LocalService, and it gives access to
 * that service and its URL.
 */
package com.esri.client.local;

import java.awt.AWTEvent;

public class LocalServiceStartCompleteEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * AWTEvent.RESERVED_ID_MAX is 1999, so all three ids here are 2000, and the late notice cannot
	 * be told from the normal one by id.
	 */
	public static final int LOCALSERVICESTARTCOMPLETE_FIRST = AWTEvent.RESERVED_ID_MAX + 1;
    public static final int LOCALSERVICESTARTCOMPLETE = LOCALSERVICESTARTCOMPLETE_FIRST;
	public static final int SERVERMESSAGE_LAST = LOCALSERVICESTARTCOMPLETE_FIRST;

	public LocalServiceStartCompleteEvent(LocalService source, int id) {
		super(source, id);
	}

	public String getUrl() {
		return ((LocalService)this.getSource()).getUrl();
	}  
	
	public LocalService getService() {
		return (LocalService)this.getSource();
	}
}
