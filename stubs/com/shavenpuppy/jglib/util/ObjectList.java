// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.util;

import java.util.ArrayList;

/**
 * A growable list of objects.
 */
public class ObjectList extends ArrayList<Object> {

	public static final long serialVersionUID = 1L;

	public ObjectList(int initialCapacity) {
		super(initialCapacity);
	}
}
