/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * vertex memory. The stand-in makes no NV vertex array range, so this is always ordinary
 * direct, native-order memory.
 */
package com.shavenpuppy.jglib.opengl.nvidia;

import com.shavenpuppy.jglib.Memory;

public final class AGPMemory {

	private AGPMemory() {
	}

	/**
	 * @return a block of the given number of bytes
	 */
	public static Memory allocate(int bytes) {
		return new Memory(bytes);
	}
}
