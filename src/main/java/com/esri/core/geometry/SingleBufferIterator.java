/*
 * Wraps one ByteBuffer as a source that yields it once: bufferId starts at -1, the first next()
 * returns the buffer, and later calls return null.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;

class SingleBufferIterator extends ByteBufferSource {
	public SingleBufferIterator(ByteBuffer buffer) {
		this.buffer = buffer;
		this.bufferId = -1;
		this.bufferCount = 1;
	}
	@Override
	public int getByteBufferID() {
		return bufferId;
	}

	@Override
	public ByteBuffer next() {
		if (bufferId + 1 < bufferCount) {
			bufferId++;
			return buffer;
		}
		return null;
	}

	ByteBuffer buffer;
	int bufferId;
	int bufferCount;
}
