// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.geometry;

/**
 * A sphere: centre and radius.
 */
public class Sphere {

	public float x, y, z, radius;

	public Sphere() {
	}

	public Sphere(float x, float y, float z, float radius) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.radius = radius;
	}
}
