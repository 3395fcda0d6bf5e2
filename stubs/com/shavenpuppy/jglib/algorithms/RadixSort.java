// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.algorithms;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts items by their sort order (stable, ascending), giving the sorted order as indices into
 * the input.
 */
public class RadixSort {

	/**
	 * Something with a sort order.
	 */
	public interface Sortable {
		int sortOrder();
	}

	private Integer[] order = new Integer[0];
	private int[] indices = new int[0];

	public RadixSort() {
	}

	public RadixSort resetIndices() {
		return this;
	}

	public RadixSort sort(final Sortable[] items, int count) {
		if (order.length != count) {
			order = new Integer[count];
			indices = new int[count];
		}
		for (int i = 0; i < count; i ++) {
			order[i] = Integer.valueOf(i);
		}
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Integer.compare(items[a.intValue()].sortOrder(), items[b.intValue()].sortOrder());
			}
		});
		for (int i = 0; i < count; i ++) {
			indices[i] = order[i].intValue();
		}
		return this;
	}

	public int[] getIndices() {
		return indices;
	}
}
