package com.ixneren.common.geometry;

import com.ixneren.common.math.Point2D;

/**
 * The line piece from (x1, y1) to (x2, y2).
 */
public class Line {
	public float x1;
	public float y1;
	public float x2;
	public float y2;

	public Line(Point2D start, Point2D end) {
		x1 = start.x;
		y1 = start.y;
		x2 = end.x;
		y2 = end.y;
	}

	/**
	 * The part of this line inside the rectangle (edges included), in the same direction, or null
	 * when no part of it is inside (Liang-Barsky).
	 */
	public Line clip(float left, float top, float right, float bottom) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float[] p = { -dx, dx, -dy, dy };
		float[] q = { x1 - left, right - x1, y1 - top, bottom - y1 };
		float t0 = 0;
		float t1 = 1;
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				// Parallel to this edge: all in or all out.
				if (q[i] < 0) {
					return null;
				}
			} else {
				float t = q[i] / p[i];
				if (p[i] < 0) {
					t0 = Math.max(t0, t);
				} else {
					t1 = Math.min(t1, t);
				}
			}
		}
		if (t0 > t1) {
			return null;
		}
		return new Line(new Point2D(x1 + t0 * dx, y1 + t0 * dy), new Point2D(x1 + t1 * dx, y1 + t1 * dy));
	}
}
