// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.interpolators;

/**
 * f(t) = Math.sin(Math.PI * t / 2.0)
 */
public class SineInterpolator extends InterpolatorBase {

	public static final SineInterpolator instance = new SineInterpolator();

	private SineInterpolator() {
	}

	protected double curve(double t) {
		return Math.sin(Math.PI * t / 2.0);
	}
}
