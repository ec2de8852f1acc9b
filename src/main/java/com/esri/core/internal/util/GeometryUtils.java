package com.esri.core.internal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.esri.core.geometry.Polyline;

/**
 * Geometry helpers for service responses.
 */
public final class GeometryUtils {
	private static final Pattern NUMBER = Pattern.compile("[+-][0-9a-v]+");

	private GeometryUtils() {
	}

	/**
	 * Decodes a compressed geometry, as route directions carry it: signed
	 * base-32 numbers ("+" or "-" then digits 0-9, a-v); the first is the
	 * coordinate scale, the rest are x and y differences from the previous
	 * point, starting at 0. Returns a one-path polyline, or null for null or
	 * empty input.
	 */
	public static Polyline fromCompressedGeometry(String compressed) {
		if (compressed == null || compressed.length() == 0)
			return null;
		Matcher matcher = NUMBER.matcher(compressed);
		matcher.find();
		double scale = Long.parseLong(matcher.group(), 32);
		Polyline polyline = new Polyline();
		long x = 0, y = 0;
		while (matcher.find()) {
			x += Long.parseLong(matcher.group(), 32);
			matcher.find();
			y += Long.parseLong(matcher.group(), 32);
			if (polyline.isEmpty())
				polyline.startPath(x / scale, y / scale);
			else
				polyline.lineTo(x / scale, y / scale);
		}
		return polyline;
	}
}
