/*
 * Callbacks for the server becoming initialized and for it shutting down, and an implementer must
 * supply both.
 */
package com.esri.client.local;

import java.util.EventListener;

public interface ServerLifetimeListener extends EventListener {
	public abstract void serverLifetimeInitialized(ServerLifetimeEvent event);
	public abstract void serverLifetimeShutdown(ServerLifetimeEvent event);	
}
