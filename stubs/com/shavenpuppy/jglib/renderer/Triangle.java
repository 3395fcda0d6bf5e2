/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a triangle given by three vertex indices.
 */
package com.shavenpuppy.jglib.renderer;

public class Triangle {

	/** Vertex indices */
	public int a, b, c;

	/** Adjacency flags */
	public int adjacency;

	public Triangle(int a, int b, int c, int adjacency) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.adjacency = adjacency;
	}
}
