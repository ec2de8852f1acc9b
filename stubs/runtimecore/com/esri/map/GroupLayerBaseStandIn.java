package com.esri.map;

import java.util.List;

/**
 * Stand-in for the engine library's calls of GroupLayerBase (see stubs/runtimecore/GlueGenerator.java):
 * the ordered child layers of a group layer. A child that joins a group in a map joins the map.
 */
class GroupLayerBaseStandIn {

	static long nativeCreateLayer(GroupLayerBase self) {
		return Engine.newLayer(self, true, false).handle;
	}

	static long nativeGetLayerByName(GroupLayerBase self, long layerHandle, String name) {
		for (EngineLayer child : Engine.layer(layerHandle).children) {
			if (name.equals(child.name)) {
				return child.handle;
			}
		}
		return 0;
	}

	static long nativeGetLayerByIndex(GroupLayerBase self, long layerHandle, int index) {
		List<EngineLayer> children = Engine.layer(layerHandle).children;
		synchronized (children) {
			return index >= 0 && index < children.size() ? children.get(index).handle : 0;
		}
	}

	static int nativeLayerCount(GroupLayerBase self, long layerHandle) {
		return Engine.layer(layerHandle).children.size();
	}

	static int nativeAddLayer(GroupLayerBase self, long layerHandle, long layer) {
		EngineLayer group = Engine.layer(layerHandle);
		int index;
		synchronized (group.children) {
			index = group.children.size();
			group.children.add(Engine.layer(layer));
		}
		joined(group);
		return index;
	}

	static boolean nativeInsertLayer(GroupLayerBase self, long layerHandle, long layer, int index) {
		EngineLayer group = Engine.layer(layerHandle);
		synchronized (group.children) {
			if (index < 0 || index > group.children.size()) {
				return false;
			}
			group.children.add(index, Engine.layer(layer));
		}
		joined(group);
		return true;
	}

	static void nativeRemoveLayer(GroupLayerBase self, long layerHandle, int index) {
		EngineLayer group = Engine.layer(layerHandle);
		synchronized (group.children) {
			if (index >= 0 && index < group.children.size()) {
				group.children.remove(index);
			}
		}
		joined(group);
	}

	static void nativeClear(GroupLayerBase self, long layerHandle) {
		EngineLayer group = Engine.layer(layerHandle);
		group.children.clear();
		joined(group);
	}

	static double[] nativeGetGroupLayerFullExtent(GroupLayerBase self, long layerHandle) {
		return Engine.layer(layerHandle).extent();
	}

	/** Takes the group's spatial reference if it has none; true if the two agree. */
	static boolean nativeCheckSpatialReference(GroupLayerBase self, long layerHandle, int sr, String srText) {
		EngineLayer group = Engine.layer(layerHandle);
		synchronized (group) {
			if (!group.hasSpatialReference()) {
				group.wkid = sr;
				group.wkt = srText;
				return true;
			}
			return sr > 0 ? sr == group.wkid : srText != null && srText.equals(group.wkt);
		}
	}

	/** The children changed: every map that holds the group settles and renders. */
	private static void joined(EngineLayer group) {
		for (EngineMap map : Engine.MAPS.values()) {
			if (Engine.inMap(map, group)) {
				Engine.settle(map);
			}
		}
	}
}
