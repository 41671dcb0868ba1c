package com.ixneren.common.math;

/**
 * Float versions of java.lang.Math functions.
 */
public class MathUtils {

	public static float abs(float value) {
		return Math.abs(value);
	}

	public static float min(float a, float b) {
		return Math.min(a, b);
	}

	public static float max(float a, float b) {
		return Math.max(a, b);
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static int ceil(float value) {
		return (int) Math.ceil(value);
	}

	public static int round(float value) {
		return Math.round(value);
	}

	/**
	 * Drops the fraction, so 2.9 gives 2.
	 */
	public static int toInt(float value) {
		return (int) value;
	}

	public static float sin(float radians) {
		return (float) Math.sin(radians);
	}

	public static float toDegrees(float radians) {
		return (float) Math.toDegrees(radians);
	}

	/**
	 * The scale rounded to the given number of decimals: 3 turns 0.33333334 into 0.333.
	 */
	public static float scaleFor(int decimals, float scale) {
		double factor = Math.pow(10, decimals);
		return (float) (Math.round(scale * factor) / factor);
	}
}
