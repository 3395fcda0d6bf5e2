// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.interpolators;

/**
 * f(t) = (1.0 - Math.cos(Math.PI * t)) / 2.0
 */
public class CosineInterpolator extends InterpolatorBase {

	public static final CosineInterpolator instance = new CosineInterpolator();

	private CosineInterpolator() {
	}

	protected double curve(double t) {
		return (1.0 - Math.cos(Math.PI * t)) / 2.0;
	}
}
