// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.vector;

/**
 * A read-only view of an int vector.
 */
public interface ReadableVector3i {
	int getX();
	int getY();
	int getZ();
}
