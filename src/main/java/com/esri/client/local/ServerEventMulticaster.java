/*
 * Chains server message and lifetime listeners into a binary tree of AWTEventMulticaster nodes,
 * and each node dispatches to its left side and then to its right. It implements both listener
 * interfaces, so one node type serves either chain. Adding wraps the old chain and the new
 * listener in a new node, and removing rebuilds only the nodes on the path to the removed
 * listener.
 */
package com.esri.client.local;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

public class ServerEventMulticaster extends AWTEventMulticaster implements ServerLifetimeListener, ServerMessageListener {

	protected ServerEventMulticaster(EventListener a, EventListener b) {
		super(a, b);
	}
	
	public static ServerMessageListener add(ServerMessageListener a, ServerMessageListener b) {
		return (ServerMessageListener)addInternal(a, b);
	}

	public static ServerMessageListener remove(ServerMessageListener l, ServerMessageListener oldl) {
		return (ServerMessageListener)removeInternal(l, oldl);
	}
	
	public static ServerLifetimeListener add(ServerLifetimeListener a, ServerLifetimeListener b) {
		return (ServerLifetimeListener)addInternal(a, b);
	}

	public static ServerLifetimeListener remove(ServerLifetimeListener l, ServerLifetimeListener oldl) {
		return (ServerLifetimeListener)removeInternal(l, oldl);
	}
	
	public void handleMessage(ServerMessageEvent e) {
		if(a != null) {
			((ServerMessageListener)a).handleMessage(e);
		}
		if(b != null) {
			((ServerMessageListener)b).handleMessage(e);
		}
	}
	
	public void serverLifetimeInitialized(ServerLifetimeEvent e) {
		if(a != null) {
			((ServerLifetimeListener)a).serverLifetimeInitialized(e);
		}
		if(b != null) {
			((ServerLifetimeListener)b).serverLifetimeInitialized(e);
		}
	}
	
	public void serverLifetimeShutdown(ServerLifetimeEvent e) {
		if(a != null) {
			((ServerLifetimeListener)a).serverLifetimeShutdown(e);
		}
		if(b != null) {
			((ServerLifetimeListener)b).serverLifetimeShutdown(e);
		}
	}

	/**
	 * Hides the base method so that new nodes are ServerEventMulticaster. A null side returns the
	 * other side unwrapped.
	 */
	protected static EventListener addInternal(EventListener a, EventListener b) {
		if(a == null) {
			return b;
		} else {
			return (b == null?a:new ServerEventMulticaster(a, b));
		}
	}

	/**
	 * Overridden so that nodes rebuilt during removal use this class's addInternal, because a base
	 * node implements neither listener interface here and the casts would fail. An unmatched
	 * listener leaves the tree unchanged.
	 */
	protected EventListener remove(EventListener oldl) {
		if(oldl == this.a) {
			return this.b;
		} else if(oldl == this.b) {
			return this.a;
		} else {
			EventListener a2 = removeInternal(this.a, oldl);
			EventListener b2 = removeInternal(this.b, oldl);
			return this.a == a2 && this.b == b2?this:addInternal(a2, b2);
		}
	}
}
