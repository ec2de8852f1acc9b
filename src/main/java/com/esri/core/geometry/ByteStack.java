/*
 * Stores bytes in an array that doubles when full; clear resets the size and only reallocates when
 * asked for a larger capacity.
 */
package com.esri.core.geometry;

import java.util.Arrays;

/**
 * A growable stack of bytes.
 */
final class ByteStack {
	private byte[] values;
	private int size;

	ByteStack(int capacity) {
		// Starts with at least 16 slots, so size * 2 in push always grows the array.
		values = new byte[Math.max(capacity, 16)];
	}

	void push(byte value) {
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	byte peek() {
		return values[size - 1];
	}

	void pop() {
		size--;
	}

	void clear(int capacity) {
		size = 0;
		if (capacity > values.length)
			values = new byte[capacity];
	}

	byte get(int index) {
		return values[index];
	}

	int size() {
		return size;
	}
}
