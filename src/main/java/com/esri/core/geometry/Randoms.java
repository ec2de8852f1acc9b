package com.esri.core.geometry;

/**
 * Pseudo-random numbers for the internal structures.
 */
final class Randoms {
	/**
	 * A value above every number next() yields once masked by sentinel() >> 1.
	 */
	static int sentinel() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns the number that follows seed (a linear congruential step).
	 */
	static int next(int seed) {
		return seed * 1103515245 + 12345;
	}
}
