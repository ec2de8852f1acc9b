/*
 * Each call finds the map by its handle through Engine.map. Calls that move, zoom, rotate or
 * resize the view then call Engine.render. Adding or removing layers and setting the spatial
 * reference call Engine.settle instead. The animate and duration arguments are ignored by every
 * navigation call, so nativeGetIsAnimating returns false; nativeCreateMap ignores the jmap object
 * and useOpenGL.
 */
package com.esri.map;

/**
 * Stand-in for the engine library's map calls of JMap (see stubs/runtimecore/GlueGenerator.java):
 * the view state and navigation of EngineMap, its ordered layers, the callbacks the map waits for
 * (see Engine), and plain drawing into the pixel buffer. Navigation is never animated.
 */
class JMapStandIn {

	static long nativeCreateMap(JMap self, Object jmap, int mapw, int maph, int dpi, boolean useOpenGL) {
		return Engine.newMap(self, mapw, maph, dpi).handle;
	}

	static void nativeReleaseMap(JMap self, long handle) {
		Engine.MAPS.remove(handle);
	}

	static void nativeSetMapSize(JMap self, long handle, int mapw, int maph) {
		EngineMap map = Engine.map(handle);
		map.setSize(mapw, maph);
		Engine.render(map);
	}

	static void nativeSetMapScale(JMap self, long handle, double scale) {
		EngineMap map = Engine.map(handle);
		map.setResolution(map.resolutionForScale(scale));
		Engine.render(map);
	}

	static double nativeGetMapScale(JMap self, long handle) {
		return Engine.map(handle).scale();
	}

	static void nativeSetMapAnchor(JMap self, long handle, double x, double y) {
		Engine.map(handle).setAnchor(x, y);
	}

	static double[] nativeGetMapMaxExtent(JMap self, long handle) {
		double[] extent = Engine.map(handle).maxExtent();
		return extent != null ? extent : new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	}

	static void nativeSetMapMaxExtent(JMap self, long handle, double xmin, double ymin, double xmax, double ymax) {
		Engine.map(handle).setMaxExtent(new double[] { xmin, ymin, xmax, ymax });
	}

	static double[] nativeGetMapExtent(JMap self, long handle) {
		return Engine.map(handle).extent();
	}

	static void nativeSetMapExtent(JMap self, long handle, double xmin, double ymin, double xmax, double ymax) {
		EngineMap map = Engine.map(handle);
		map.setExtent(new double[] { xmin, ymin, xmax, ymax });
		Engine.render(map);
	}

	static void nativeDrawMap(JMap self, long handle) {
		// drawing to a GL surface: the stand-in draws only into buffers
	}

	static void nativeDrawMapDirectToBuffer(JMap self, long handle, int width, int height, int[] pixelBuffer) {
		Engine.draw(Engine.map(handle), width, height, pixelBuffer);
	}

	static void nativeRotateMap(JMap self, long handle, double deg, boolean animate, float duration) {
		EngineMap map = Engine.map(handle);
		map.rotate(deg, map.width / 2.0, map.height / 2.0);
		Engine.render(map);
	}

	static void nativeRotateMapAt(JMap self, long handle, double deg, float anchorX, float anchorY, boolean animate, float duration) {
		EngineMap map = Engine.map(handle);
		map.rotate(deg, anchorX, anchorY);
		Engine.render(map);
	}

	static void nativePanMap(JMap self, long handle, float dx, float dy, boolean animate, float duration) {
		EngineMap map = Engine.map(handle);
		map.pan(dx, dy);
		Engine.render(map);
	}

	static void nativeZoomMap(JMap self, long handle, double factor, float xPos, float yPos, boolean animate, float duration) {
		EngineMap map = Engine.map(handle);
		map.zoomAbout(map.resolution() / factor, xPos, yPos);
		Engine.render(map);
	}

	static void nativeZoomMapToResolution(JMap self, long handle, double resolution, float xPos, float yPos, boolean animate,
			float duration) {
		EngineMap map = Engine.map(handle);
		map.zoomAbout(resolution, xPos, yPos);
		Engine.render(map);
	}

	static double nativeGetResolution(JMap self, long handle) {
		return Engine.map(handle).resolution();
	}

	static void nativeSetResolution(JMap self, long handle, double resolution) {
		EngineMap map = Engine.map(handle);
		map.setResolution(resolution);
		Engine.render(map);
	}

	static void nativeSetMaxResolution(JMap self, long handle, double resolution) {
		Engine.map(handle).maxResolution = resolution;
	}

	static double nativeGetMaxResolution(JMap self, long handle) {
		return Engine.map(handle).maxResolution;
	}

	static void nativeSetMinResolution(JMap self, long handle, double resolution) {
		Engine.map(handle).minResolution = resolution > 0 ? resolution : Double.MAX_VALUE;
	}

	static double nativeGetMinResolution(JMap self, long handle) {
		return Engine.map(handle).minResolution;
	}

	static int nativeTest(JMap self) {
		return 0;
	}

	static int nativeMapAddLayer(JMap self, long handle, long layerHandle, int index) {
		EngineMap map = Engine.map(handle);
		EngineLayer layer = Engine.layer(layerHandle);
		int at;
		synchronized (map) {
			at = index < 0 || index > map.layers.size() ? map.layers.size() : index;
			map.layers.add(at, layer);
		}
		Engine.settle(map);
		return at;
	}

	static void nativeMapRemoveLayerAtIndex(JMap self, long handle, long layerHandle, int index) {
		EngineMap map = Engine.map(handle);
		synchronized (map) {
			if (index >= 0 && index < map.layers.size() && map.layers.get(index).handle == layerHandle) {
				map.layers.remove(index);
			} else {
				map.layers.removeIf(l -> l.handle == layerHandle);
			}
		}
		Engine.settle(map);
	}

	static int nativeLayerCount(JMap self, long handle) {
		return Engine.map(handle).layers.size();
	}

	static double[] nativeDisplayToMap(JMap self, long handle, float x, float y) {
		return Engine.map(handle).toMap(x, y);
	}

	static float[] nativeMapToDisplay(JMap self, long handle, double x, double y) {
		return Engine.map(handle).toScreen(x, y);
	}

	static void nativeCreateGraphicImage(JMap self, long handle, String symbol, int backgroundColor, int width, int height,
			int[] thumbnail, byte[] shape) {
		Engine.swatch(symbol, shape, backgroundColor, width, height, thumbnail);
	}

	static void nativeCreateGraphicImages(JMap self, long handle, int symbolsLength, String[] symbolJSONs, Object[] shapes,
			int width, int height, int backgroundColor, int[][] thumbnails) {
		for (int i = 0; i < symbolsLength; i++) {
			Engine.swatch(symbolJSONs[i], (byte[]) shapes[i], backgroundColor, width, height, thumbnails[i]);
		}
	}

	static boolean nativeSetSpatialReference(JMap self, long handle, int wkid, String wkt, double xmin, double ymin, double xmax,
			double ymax) {
		if (wkid <= 0 && (wkt == null || wkt.isEmpty())) {
			return false;
		}
		EngineMap map = Engine.map(handle);
		map.setSpatialReference(wkid, wkt, new double[] { xmin, ymin, xmax, ymax });
		self.spatialReferenceInitialized();
		Engine.settle(map);
		return true;
	}

	static String[] nativeMapGetSpatialReference(JMap self, long handle) {
		EngineMap map = Engine.map(handle);
		synchronized (map) {
			return map.spatialReferenceKnown ? new String[] { map.wkid > 0 ? String.valueOf(map.wkid) : null, map.wkt } : null;
		}
	}

	static void nativeEnableWrapAround(JMap self, long handle, boolean enable) {
		EngineMap map = Engine.map(handle);
		map.wrapAround = enable;
		Engine.render(map);
	}

	static boolean nativeIsWrapAroundEnabled(JMap self, long handle) {
		return Engine.map(handle).wrapAround;
	}

	static double nativeGetOrientation(JMap self, long handle) {
		return Engine.map(handle).rotation();
	}

	static boolean nativeGetIsAnimating(JMap self, long handle) {
		return false;
	}

	static void nativeZoomToScale(JMap self, long handle, double scale, double x, double y, boolean animate, float duration) {
		EngineMap map = Engine.map(handle);
		float[] at = map.toScreen(x, y);
		if (at != null) {
			map.zoomAbout(map.resolutionForScale(scale), at[0], at[1]);
		}
		Engine.render(map);
	}

	static void nativePanTo(JMap self, long handle, double x, double y, boolean animate, float duration) {
		EngineMap map = Engine.map(handle);
		map.panTo(x, y);
		Engine.render(map);
	}
}
