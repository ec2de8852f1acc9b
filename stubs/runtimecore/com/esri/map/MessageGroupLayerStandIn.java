package com.esri.map;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engine library's calls of MessageGroupLayer (see stubs/runtimecore/GlueGenerator.java):
 * the callback a message group layer registers so that the engine's symbol dictionary renderer
 * (EngineMessages) can ask it for a graphics layer, kept by handle.
 */
class MessageGroupLayerStandIn {

	private static final Map<Long, WeakReference<MessageGroupLayer>> CALLBACKS = new ConcurrentHashMap<Long, WeakReference<MessageGroupLayer>>();

	static long nativeCreateAddGraphicLayerRequestCallback(MessageGroupLayer self) {
		long handle = Engine.newHandle();
		CALLBACKS.put(handle, new WeakReference<MessageGroupLayer>(self));
		return handle;
	}

	static void nativeReleaseAddGraphicLayerRequestCallback(MessageGroupLayer self, long addGraphicsLayerhandle) {
		CALLBACKS.remove(addGraphicsLayerhandle);
	}

	/** The layer that registered the callback, or null once it is released or gone. */
	static MessageGroupLayer layer(long callbackHandle) {
		WeakReference<MessageGroupLayer> layer = CALLBACKS.get(callbackHandle);
		return layer == null ? null : layer.get();
	}
}
