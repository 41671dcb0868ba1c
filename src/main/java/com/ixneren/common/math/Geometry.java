package com.ixneren.common.math;

public class Geometry {

	public static float distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Direction from (x1, y1) to (x2, y2) in radians, counter-clockwise as seen on screen (y grows
	 * downwards): a line going right is 0, going up is PI/2. Turning two fingers clockwise therefore
	 * makes this angle smaller.
	 */
	public static float angle(float x1, float y1, float x2, float y2) {
		return (float) Math.atan2(y1 - y2, x2 - x1);
	}
}
