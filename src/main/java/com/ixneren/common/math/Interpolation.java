package com.ixneren.common.math;

public class Interpolation {

	/**
	 * Maps x linearly from [x0, x1] onto [y0, y1]. Values outside [x0, x1] are extrapolated, not
	 * clamped.
	 */
	public static float interpolate(float x0, float x1, float x, float y0, float y1) {
		return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
