/*
 * Event sent when the local server finishes initializing or shuts down, with the LocalServer as
 * its source.
 */
package com.esri.client.local;

import java.awt.AWTEvent;

public class ServerLifetimeEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * With RESERVED_ID_MAX at 1999, INITIALIZED is 2000 and SHUTDOWN is 2001.
	 */
	public static final int SERVERLIFETIME_FIRST = AWTEvent.RESERVED_ID_MAX + 1;
    public static final int SERVERLIFETIME_INITIALIZED = SERVERLIFETIME_FIRST;
    public static final int SERVERLIFETIME_SHUTDOWN = SERVERLIFETIME_FIRST + 1;    
	public static final int SERVERLIFETIME_LAST = SERVERLIFETIME_SHUTDOWN;

	public ServerLifetimeEvent(LocalServer source, int id) {
		super(source, id);
	}
}
