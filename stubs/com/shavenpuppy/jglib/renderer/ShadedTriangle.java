/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a triangle together with the shader and GL states one rendering pass draws it with.
 */
package com.shavenpuppy.jglib.renderer;

public class ShadedTriangle {

	Triangle triangle;
	Shader shader;
	State[] states;

	public ShadedTriangle() {
	}

	public void update(Triangle triangle, Shader shader, State[] states) {
		this.triangle = triangle;
		this.shader = shader;
		this.states = states;
	}
}
