package com.esri.core.geometry;

import java.util.Arrays;

/**
 * A growable array of doubles.
 */
final class CoordPool {
	private double[] values = new double[16];
	private int size;

	double get(int index) {
		return values[index];
	}

	void put(int index, double value) {
		values[index] = value;
	}

	/**
	 * Resizes the pool to newSize; slots added are set to fill.
	 */
	void resize(int newSize, double fill) {
		if (newSize > values.length)
			values = Arrays.copyOf(values, Math.max(newSize, values.length * 2));
		if (newSize > size)
			Arrays.fill(values, size, newSize, fill);
		size = newSize;
	}
}
