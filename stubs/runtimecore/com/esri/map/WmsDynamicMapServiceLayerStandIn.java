package com.esri.map;

/**
 * Stand-in for the engine library's calls of WmsDynamicMapServiceLayer (see
 * stubs/runtimecore/GlueGenerator.java): the natives it declares again, kept as those of every
 * dynamic layer (DynamicLayerStandIn).
 */
class WmsDynamicMapServiceLayerStandIn {

	static long nativeCreateLayer(WmsDynamicMapServiceLayer self) {
		return DynamicLayerStandIn.nativeCreateLayer(self);
	}

	static boolean nativeInitialize(WmsDynamicMapServiceLayer self, long layerHandle, int wkid, String wkt, double xmin, double ymin, double xmax,
			double ymax) {
		return DynamicLayerStandIn.nativeInitialize(self, layerHandle, wkid, wkt, xmin, ymin, xmax, ymax, null, null, false);
	}

	static void nativeSetImage(WmsDynamicMapServiceLayer self, long layerHandle, double xmin, double ymin, double xmax, double ymax, byte[] data,
			int length) {
		DynamicLayerStandIn.nativeSetImage(self, layerHandle, xmin, ymin, xmax, ymax, data, length);
	}

	static void nativeRefresh(WmsDynamicMapServiceLayer self, long layerHandle) {
		DynamicLayerStandIn.nativeRefresh(self, layerHandle);
	}
}
