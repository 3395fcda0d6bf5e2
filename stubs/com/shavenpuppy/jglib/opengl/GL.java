/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * the multitexture calls.
 */
package com.shavenpuppy.jglib.opengl;

import org.lwjgl.opengl.GL13;

public final class GL {

	private GL() {
	}

	public static void glActiveTexture(int unit) {
		GL13.glActiveTexture(unit);
	}

	public static void glClientActiveTexture(int unit) {
		GL13.glClientActiveTexture(unit);
	}
}
