package com.ixneren.common.math;

/**
 * The segment from (x1, y1) to (x2, y2).
 */
public class LineSegment {
	public float x1;
	public float y1;
	public float x2;
	public float y2;

	public LineSegment() {
	}

	public LineSegment(float x1, float y1, float x2, float y2) {
		set(x1, y1, x2, y2);
	}

	public void set(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public float length() {
		return Geometry.distance(x1, y1, x2, y2);
	}

	/**
	 * The direction from the start to the end, see {@link Geometry#angle}.
	 */
	public float angle() {
		return Geometry.angle(x1, y1, x2, y2);
	}

	/**
	 * Writes to out the point at the given distance from the start (from the end when fromEnd is
	 * set), going toward the other end. Distances beyond the length go past the other end. A
	 * segment of length 0 has no direction, so out is then its start (or end).
	 */
	public void pointAlong(float distance, Point2D out, boolean fromEnd) {
		float fromX = fromEnd ? x2 : x1;
		float fromY = fromEnd ? y2 : y1;
		float length = length();
		float f = length == 0 ? 0 : distance / length;
		out.set(fromX + ((fromEnd ? x1 : x2) - fromX) * f, fromY + ((fromEnd ? y1 : y2) - fromY) * f);
	}
}
