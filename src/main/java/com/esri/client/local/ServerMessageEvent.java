/*
 * Event carrying a text message from the local server, with an id that tells info apart from
 * error.
 */
package com.esri.client.local;

import java.awt.AWTEvent;

public class ServerMessageEvent extends AWTEvent {

	private static final long serialVersionUID = 1L;
	
	private String message;

	/**
	 * INFO is RESERVED_ID_MAX plus one, which is 2000, and ERROR is 2001.
	 */
	public static final int SERVERMESSAGE_FIRST = AWTEvent.RESERVED_ID_MAX + 1;
    public static final int SERVERMESSAGE_INFO = SERVERMESSAGE_FIRST;
	public static final int SERVERMESSAGE_ERROR = SERVERMESSAGE_FIRST + 1;
	public static final int SERVERMESSAGE_LAST = SERVERMESSAGE_ERROR;

	public ServerMessageEvent(LocalServer source, int id, String message) {
		super(source, id);
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}  
}
