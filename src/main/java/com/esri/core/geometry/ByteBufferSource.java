package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Hands out a sequence of byte buffers.
 */
abstract class ByteBufferSource {
	/**
	 * Returns the index of the buffer last handed out.
	 */
	public abstract int getByteBufferID();

	/**
	 * Returns the next buffer, or null when there are no more.
	 */
	public abstract ByteBuffer next();
}
