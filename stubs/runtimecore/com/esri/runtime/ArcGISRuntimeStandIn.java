package com.esri.runtime;

/**
 * Stand-in for the engine library's runtime calls (see stubs/runtimecore/GlueGenerator.java): it keeps
 * the install path and, with no licence server to be had, refuses every licence.
 */
class ArcGISRuntimeStandIn {

	static String installPath;

	static void nativeSetInstallPath(Class<?> runtime, String path) {
		installPath = path;
	}

	static void nativeInitLicenses(Class<?> runtime, String baseLicense, String[] extensions) {
		throw new RuntimeException("No license can be validated: the engine library is a stand-in");
	}
}
