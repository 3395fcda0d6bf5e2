// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.interpolators;

import com.shavenpuppy.jglib.util.FPMath;

/**
 * An interpolator given by its curve f(t), 0..1 to 0..1.
 */
public abstract class InterpolatorBase implements Interpolator {

	/**
	 * @return the interpolator named "linear", "cosine" or "sine" (any case)
	 */
	public static Interpolator decode(String name) throws Exception {
		if ("linear".equalsIgnoreCase(name)) {
			return LinearInterpolator.instance;
		} else if ("cosine".equalsIgnoreCase(name)) {
			return CosineInterpolator.instance;
		} else if ("sine".equalsIgnoreCase(name)) {
			return SineInterpolator.instance;
		}
		throw new Exception("Unknown interpolator " + name);
	}

	protected abstract double curve(double t);

	public int interpolate(int a, int b, int ratio) {
		return a + (int) Math.round((b - (double) a) * curve(FPMath.doubleValue(ratio)));
	}

	public float interpolate(float a, float b, float ratio) {
		return a + (b - a) * (float) curve(ratio);
	}
}
