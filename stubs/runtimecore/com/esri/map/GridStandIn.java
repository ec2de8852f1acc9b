package com.esri.map;

/**
 * Stand-in for the engine library's grid calls of Grid (see stubs/runtimecore/GlueGenerator.java):
 * the grid settings kept per map (type code 1 None, 2 MGRS, 3 USNG, 4 UTM, visibility, six levels
 * with line colour, label colour and line width). The stand-in draws no grid.
 */
class GridStandIn {

	static void nativeSetGridType(Class<?> grid, long mapHandle, int type) {
		Engine.map(mapHandle).gridType = type;
	}

	static void nativeSetGridVisibility(Class<?> grid, long mapHandle, boolean visible) {
		Engine.map(mapHandle).gridVisible = visible;
	}

	static int nativeGetGridLevelCount(Class<?> grid, long mapHandle) {
		return Engine.map(mapHandle).gridLevelCount;
	}

	static void nativeSetLabelVisibility(Class<?> grid, long mapHandle, boolean visible) {
		Engine.map(mapHandle).gridLabelsVisible = visible;
	}

	static boolean nativeGetLabelVisibility(Class<?> grid, long mapHandle) {
		return Engine.map(mapHandle).gridLabelsVisible;
	}

	static void nativeSetLineColor(Class<?> grid, long mapHandle, int gridLevel, int color) {
		Engine.map(mapHandle).gridLineColors[gridLevel] = color;
	}

	static int nativeGetLineColor(Class<?> grid, long mapHandle, int gridLevel) {
		return Engine.map(mapHandle).gridLineColors[gridLevel];
	}

	static void nativeSetLabelColor(Class<?> grid, long mapHandle, int gridLevel, int color) {
		Engine.map(mapHandle).gridLabelColors[gridLevel] = color;
	}

	static int nativeGetLabelColor(Class<?> grid, long mapHandle, int gridLevel) {
		return Engine.map(mapHandle).gridLabelColors[gridLevel];
	}

	static int nativeGetLineWidth(Class<?> grid, long mapHandle, int gridLevel) {
		return Engine.map(mapHandle).gridLineWidths[gridLevel];
	}

	static void nativeSetLineWidth(Class<?> grid, long mapHandle, int gridLevel, int width) {
		Engine.map(mapHandle).gridLineWidths[gridLevel] = width;
	}
}
