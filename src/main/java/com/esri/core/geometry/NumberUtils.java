package com.esri.core.geometry;

final class NumberUtils {
	/**
	 * The value that marks a coordinate slot as not yet set.
	 */
	static double fillValue() {
		return Double.NaN;
	}
}
