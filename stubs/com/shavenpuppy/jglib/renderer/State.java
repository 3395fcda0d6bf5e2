/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a piece of GL state that the Renderer sets up before, and clears after, drawing the
 * triangles that share it.
 */
package com.shavenpuppy.jglib.renderer;

public interface State {

	void preRender();

	void postRender();

	/**
	 * @return the key the Renderer sorts this state's triangles by
	 */
	int sortOrder();
}
