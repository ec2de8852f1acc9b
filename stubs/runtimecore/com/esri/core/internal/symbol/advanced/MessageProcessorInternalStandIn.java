/*
 * Each call forwards to the matching EngineMessages method, passing the handle first, and returns
 * that method's result as it is.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.map.EngineMessages;

/**
 * Stand-in for the engine library's calls of MessageProcessorInternal (see
 * stubs/runtimecore/GlueGenerator.java): each call goes to the engine's symbol dictionary renderer,
 * EngineMessages.
 */
class MessageProcessorInternalStandIn {

	static long nativeCreateMessageProcessor(Class<?> processor, String name, long groupLayerHandle, long addGraphicsLayerCallbackHandle,
			String settings) {
		return EngineMessages.create(name, groupLayerHandle, addGraphicsLayerCallbackHandle);
	}

	static boolean nativeProcessMessage(Class<?> processor, long handle, String messageId, String propertiesJson) {
		return EngineMessages.process(handle, messageId, propertiesJson);
	}

	static String nativeCreateMessageFrom(Class<?> processor, long handle, String text) {
		return EngineMessages.message(handle, text);
	}

	static String nativeCreateMessageFromGraphicID(Class<?> processor, long handle, int graphicId) {
		return EngineMessages.messageOfGraphic(handle, graphicId);
	}

	static String[] nativeGetMessageTypes(Class<?> processor, long handle) {
		return EngineMessages.messageTypes(handle);
	}

	static String[] nativeGetDefaultSpatialReference(Class<?> processor, long handle) {
		return EngineMessages.defaultSpatialReference(handle);
	}

	static void nativeSetDefaultSpatialReference(Class<?> processor, long handle, int wkid, String wkt) {
		EngineMessages.setDefaultSpatialReference(handle, wkid, wkt);
	}

	static String[] nativeGetGraphic(Class<?> processor, long handle, String messageId) {
		return EngineMessages.graphic(handle, messageId);
	}

	static int nativeGetGraphicID(Class<?> processor, long handle, String messageId) {
		return EngineMessages.graphicId(handle, messageId);
	}
}
