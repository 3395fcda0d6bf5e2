// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A block of direct, native-order memory.
 */
public class Memory {

	private ByteBuffer buffer;

	public Memory(int bytes) {
		buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public boolean isCreated() {
		return buffer != null;
	}

	public void destroy() {
		buffer = null;
	}

	/**
	 * @return a view of buf from byteOffset to its capacity, sharing its memory and byte order
	 */
	public static ByteBuffer chop(ByteBuffer buf, int byteOffset) {
		ByteBuffer dup = buf.duplicate();
		dup.clear();
		dup.position(byteOffset);
		return dup.slice().order(buf.order());
	}
}
