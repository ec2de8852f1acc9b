package com.esri.core.geometry;

import java.util.Arrays;

/**
 * A growable array of ints, also used as a stack.
 */
final class NodePool {
	private int[] values;
	private int size;

	NodePool(int size) {
		values = new int[Math.max(size, 4)];
		this.size = size;
	}

	int get(int index) {
		return values[index];
	}

	void set(int index, int value) {
		values[index] = value;
	}

	/**
	 * Resizes the pool to newSize; slots added are set to fill.
	 */
	void resize(int newSize, double fill) {
		reserve(newSize);
		if (newSize > size)
			Arrays.fill(values, size, newSize, (int) fill);
		size = newSize;
	}

	int size() {
		return size;
	}

	void reserve(int capacity) {
		if (capacity > values.length)
			values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
	}

	/**
	 * Makes room for one more value and returns the current size, the index
	 * the next append takes.
	 */
	int grow() {
		reserve(size + 1);
		return size;
	}

	void append(int value) {
		reserve(size + 1);
		values[size++] = value;
	}

	void push(int value) {
		append(value);
	}

	int peek() {
		return values[size - 1];
	}

	void pop() {
		size--;
	}

	void clear(int capacity) {
		size = 0;
		reserve(capacity);
	}
}
