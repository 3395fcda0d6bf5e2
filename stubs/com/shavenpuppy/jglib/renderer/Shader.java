/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * turns a triangle into the shaded triangles (one per rendering pass) the Renderer draws.
 */
package com.shavenpuppy.jglib.renderer;

public interface Shader {

	/**
	 * Light the triangle's vertices; the Renderer calls it before shade()
	 */
	void process(Triangle triangle);

	/**
	 * Write shaded triangles into output from pos on
	 * @return the number written
	 */
	int shade(Triangle triangle, ShadedTriangle[] output, int pos);

	/**
	 * @return the lowest vertex index processed since the shader was reset
	 */
	int getMinVertexIndex();

	/**
	 * @return the highest vertex index processed since the shader was reset
	 */
	int getMaxVertexIndex();
}
