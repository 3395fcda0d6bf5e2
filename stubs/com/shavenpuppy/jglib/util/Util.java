// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.util;

import java.util.Random;

/**
 * Random numbers.
 */
public final class Util {

	/** The one source of randomness */
	public static final Random RANDOM = new Random();

	private Util() {
	}

	/**
	 * @return a random int from min to max, both inclusive (min if max < min)
	 */
	public static int random(int min, int max) {
		return max <= min ? min : min + (int) (RANDOM.nextDouble() * ((long) max - min + 1));
	}
}
