// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.interpolators;

/**
 * Blends from a to b as the ratio runs from 0 to 1.
 */
public interface Interpolator {

	/**
	 * @param ratio 16.16 fixed point, 0..ONE
	 */
	int interpolate(int a, int b, int ratio);

	float interpolate(float a, float b, float ratio);
}
