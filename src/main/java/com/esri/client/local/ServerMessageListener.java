/*
 * Receives each info or error message event sent by the local server.
 */
package com.esri.client.local;

import java.util.EventListener;

public interface ServerMessageListener extends EventListener {
	public abstract void handleMessage(ServerMessageEvent messageEvent);	
}
