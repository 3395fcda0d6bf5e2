/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a spatial store of geometry.
 */
package com.shavenpuppy.jglib.geometry.storage;

public interface GeometryStorage {

	/**
	 * A piece of geometry that can be stored
	 */
	public interface Geometry {

		/**
		 * Add the geometry's vertices (org.lwjgl.util.vector.Vector3f) to coords
		 */
		void getCoords(java.util.ArrayList coords);
	}
}
