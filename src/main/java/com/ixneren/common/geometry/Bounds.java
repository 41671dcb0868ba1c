/*
 * Holds a rectangle's four edges as public fields, with size derived from them.
 */
package com.ixneren.common.geometry;

/**
 * An axis-aligned rectangle.
 */
public class Bounds {
	public float left;
	public float top;
	public float right;
	public float bottom;

	/**
	 * Negative when right lies left of left; nothing keeps the edges ordered.
	 */
	public float getWidth() {
		return right - left;
	}

	public float getHeight() {
		return bottom - top;
	}
}
