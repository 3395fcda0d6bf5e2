/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * anything that draws itself with GL.
 */
package com.shavenpuppy.jglib.opengl;

public interface GLRenderable {

	/**
	 * Draw with GL; needs a current GL context.
	 */
	void render();

}
