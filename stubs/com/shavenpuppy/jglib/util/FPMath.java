// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.util;

/**
 * 16.16 fixed point arithmetic. Angles run 65536 units to a turn.
 */
public final class FPMath {

	public static final int ONE = 1 << 16;
	public static final int TWO = 2 << 16;
	public static final int FOUR = 4 << 16;
	public static final int EIGHT = 8 << 16;

	private FPMath() {
	}

	public static int fpValue(int i) {
		return i << 16;
	}

	public static int fpValue(float f) {
		return (int) (f * 65536f);
	}

	public static int fpValue(double d) {
		return (int) (d * 65536.0);
	}

	public static int intValue(int fp) {
		return fp >> 16;
	}

	public static float floatValue(int fp) {
		return fp / 65536f;
	}

	public static double doubleValue(int fp) {
		return fp / 65536.0;
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	public static long lmul(int a, int b) {
		return ((long) a * b) >> 16;
	}

	public static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	public static int sqrt(long fp) {
		return (int) Math.sqrt((double) fp * 65536.0);
	}

	public static int sin(int angle) {
		return (int) Math.round(Math.sin((angle & 0xFFFF) * Math.PI / 32768.0) * 65536.0);
	}

	public static int cos(int angle) {
		return (int) Math.round(Math.cos((angle & 0xFFFF) * Math.PI / 32768.0) * 65536.0);
	}

	/**
	 * Radians to angle units (65536 a turn).
	 */
	public static int fpYaklyDegrees(double radians) {
		return (int) (radians * 32768.0 / Math.PI);
	}
}
