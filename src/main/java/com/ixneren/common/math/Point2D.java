package com.ixneren.common.math;

/**
 * A mutable point in screen or image coordinates.
 */
public class Point2D {
	public float x;
	public float y;

	public Point2D() {
	}

	public Point2D(float x, float y) {
		set(x, y);
	}

	public Point2D(Point2D other) {
		set(other);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(Point2D other) {
		set(other.x, other.y);
	}
}
