// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.interpolators;

/**
 * f(t) = t
 */
public class LinearInterpolator extends InterpolatorBase {

	public static final LinearInterpolator instance = new LinearInterpolator();

	private LinearInterpolator() {
	}

	protected double curve(double t) {
		return t;
	}
}
