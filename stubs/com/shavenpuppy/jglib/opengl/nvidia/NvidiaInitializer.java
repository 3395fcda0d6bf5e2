/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * would set up NV vertex array range memory; the stand-in keeps vertex data in ordinary memory
 * (see AGPMemory), so there is nothing to set up.
 */
package com.shavenpuppy.jglib.opengl.nvidia;

public final class NvidiaInitializer {

	private NvidiaInitializer() {
	}

	public static void initialize(int agpBytes, int videoBytes) {
	}

	public static void cleanup() {
	}
}
