package com.ixneren.common.android;

import android.view.animation.Interpolator;

/**
 * Goes out to 1 and back to 0 the given number of times, like a ball bouncing: |sin(n*pi*t)|.
 * It starts and ends at 0, so the animated value ends where it began.
 */
public class BouncingInterpolator implements Interpolator {
	private final int bounces;

	public BouncingInterpolator(int bounces) {
		this.bounces = bounces;
	}

	@Override
	public float getInterpolation(float input) {
		return (float) Math.abs(Math.sin(bounces * Math.PI * input));
	}
}
