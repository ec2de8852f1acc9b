package com.esri.core.internal.ui;

import java.awt.Color;

/**
 * Converts between colors and the packed ARGB ints of the native library.
 */
public class ColorUtil {

	public static Color fromNativeColor(int argb) {
		return new Color(argb, true);
	}

	public static int toNativeColor(Color color) {
		return color.getRGB();
	}
}
