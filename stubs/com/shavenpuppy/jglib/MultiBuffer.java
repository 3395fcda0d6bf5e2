// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Byte and float views of the same direct memory, each with its own position.
 */
public class MultiBuffer {

	public final ByteBuffer bytes;
	public final FloatBuffer floats;

	public MultiBuffer(int size) {
		this(ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()));
	}

	public MultiBuffer(ByteBuffer buffer) {
		bytes = buffer;
		floats = buffer.asFloatBuffer();
	}
}
