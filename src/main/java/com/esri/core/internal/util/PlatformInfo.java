package com.esri.core.internal.util;

/**
 * The Java platform the library runs on.
 */
public class PlatformInfo {

	private static final PlatformInfo instance = new PlatformInfo();

	private final boolean se = !String.valueOf(System.getProperty("java.vm.name")).contains("Dalvik");

	public static PlatformInfo getInstance() {
		return instance;
	}

	/**
	 * @return true on a Java SE virtual machine.
	 */
	public boolean isSE() {
		return se;
	}
}
