/*
 * ServerMessageListener that does nothing, which a subclass can override through handleMessage.
 */
package com.esri.client.local;

public class ServerMessageAdapter implements ServerMessageListener {
	public void handleMessage(ServerMessageEvent messageEvent) {
	}
}
