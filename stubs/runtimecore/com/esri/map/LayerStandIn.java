/*
 * Each call finds the EngineLayer by its handle and writes a field. Visibility, opacity, scale
 * limits and release then call Engine.changed, while name and initial extent do not. nativeLock
 * and nativeUnlock only return the handle they are given.
 */
package com.esri.map;

/**
 * Stand-in for the engine library's calls of Layer (see stubs/runtimecore/GlueGenerator.java): the
 * properties every native layer keeps (see EngineLayer). A change that shows asks the maps that
 * hold the layer to render again.
 */
class LayerStandIn {

	static void nativeSetInitialExtent(Layer self, long layerHandle, double left, double bottom, double right, double top) {
		Engine.layer(layerHandle).initialExtent = new double[] { left, bottom, right, top };
	}

	static double[] navtiveGetInitialExtent(Layer self, long layerHandle) {
		double[] extent = Engine.layer(layerHandle).initialExtent;
		return extent == null ? null : extent.clone();
	}

	static double[] nativeGetFullExtent(Layer self, long layerHandle) {
		return Engine.layer(layerHandle).extent();
	}

	static void nativeSetVisible(Layer self, long layerHandle, boolean visible) {
		EngineLayer layer = Engine.layer(layerHandle);
		layer.visible = visible;
		Engine.changed(layer);
	}

	static void nativeSetOpacity(Layer self, long layerHandle, float opacity) {
		EngineLayer layer = Engine.layer(layerHandle);
		layer.opacity = opacity;
		Engine.changed(layer);
	}

	static void nativeRelease(Layer self, long layerHandle) {
		EngineLayer layer = Engine.LAYERS.remove(layerHandle);
		if (layer != null) {
			layer.released = true;
			Engine.changed(layer);
		}
	}

	static long nativeLock(Layer self, long layerHandle) {
		return layerHandle;
	}

	static long nativeUnlock(Layer self, long layerHandle) {
		return layerHandle;
	}

	static void nativeSetName(Layer self, long layerHandle, String name) {
		Engine.layer(layerHandle).name = name;
	}

	static void nativeSetMinScale(Layer self, long layerHandle, double minScale) {
		EngineLayer layer = Engine.layer(layerHandle);
		layer.minScale = minScale;
		Engine.changed(layer);
	}

	static double nativeGetMinScale(Layer self, long layerHandle) {
		return Engine.layer(layerHandle).minScale;
	}

	static void nativeSetMaxScale(Layer self, long layerHandle, double maxScale) {
		EngineLayer layer = Engine.layer(layerHandle);
		layer.maxScale = maxScale;
		Engine.changed(layer);
	}

	static double nativeGetMaxScale(Layer self, long layerHandle) {
		return Engine.layer(layerHandle).maxScale;
	}
}
