package com.ixneren.common.math;

import com.ixneren.common.geometry.Bounds;

/**
 * A rectangle that can be moved, scaled and rotated. Corners are numbered 0 top-left, 1 top-right,
 * 2 bottom-right and 3 bottom-left, and are named for the unrotated rectangle. Rotation is in
 * degrees, clockwise on screen like android.graphics.Matrix, and turns about the centre.
 */
public class Quad {
	private final Point2D[] corners = { new Point2D(), new Point2D(), new Point2D(), new Point2D() };
	private float rotation;

	public void set(Quad other) {
		for (int i = 0; i < 4; i++) {
			corners[i].set(other.corners[i]);
		}
		rotation = other.rotation;
	}

	/**
	 * Makes the quad an unrotated rectangle.
	 */
	public void setRect(float left, float top, float right, float bottom) {
		corners[0].set(left, top);
		corners[1].set(right, top);
		corners[2].set(right, bottom);
		corners[3].set(left, bottom);
		rotation = 0;
	}

	public Point2D getCorner(int index) {
		return corners[index];
	}

	public Point2D getTopLeft() {
		return corners[0];
	}

	public Point2D getTopRight() {
		return corners[1];
	}

	public Point2D getBottomRight() {
		return corners[2];
	}

	public Point2D getBottomLeft() {
		return corners[3];
	}

	public Point2D getCenter() {
		return new Point2D((corners[0].x + corners[2].x) / 2, (corners[0].y + corners[2].y) / 2);
	}

	public float getWidth() {
		return Geometry.distance(corners[0].x, corners[0].y, corners[1].x, corners[1].y);
	}

	public float getHeight() {
		return Geometry.distance(corners[0].x, corners[0].y, corners[3].x, corners[3].y);
	}

	public float getRotation() {
		return rotation;
	}

	/**
	 * The axis-aligned rectangle around the corners.
	 */
	public void getBounds(Bounds out) {
		out.left = out.right = corners[0].x;
		out.top = out.bottom = corners[0].y;
		for (int i = 1; i < 4; i++) {
			out.left = Math.min(out.left, corners[i].x);
			out.right = Math.max(out.right, corners[i].x);
			out.top = Math.min(out.top, corners[i].y);
			out.bottom = Math.max(out.bottom, corners[i].y);
		}
	}

	public boolean contains(float x, float y) {
		boolean anyLeft = false;
		boolean anyRight = false;
		for (int i = 0; i < 4; i++) {
			Point2D a = corners[i];
			Point2D b = corners[(i + 1) % 4];
			float cross = (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);
			anyLeft |= cross < 0;
			anyRight |= cross > 0;
		}
		// Inside (or on an edge) when the point is on the same side of every edge.
		return !(anyLeft && anyRight);
	}

	public void translate(float dx, float dy) {
		for (Point2D p : corners) {
			p.set(p.x + dx, p.y + dy);
		}
	}

	public void rotate(float degrees) {
		Point2D c = getCenter();
		double rad = Math.toRadians(degrees);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		for (Point2D p : corners) {
			float dx = p.x - c.x;
			float dy = p.y - c.y;
			p.set(c.x + dx * cos - dy * sin, c.y + dx * sin + dy * cos);
		}
		rotation += degrees;
	}

	public void scale(float factor) {
		Point2D c = getCenter();
		for (Point2D p : corners) {
			p.set(c.x + (p.x - c.x) * factor, c.y + (p.y - c.y) * factor);
		}
	}

	/**
	 * Moves every side outward by dx (left and right sides) and dy (top and bottom sides), along
	 * the quad's own axes.
	 */
	public void inflate(float dx, float dy) {
		for (int i = 0; i < 4; i++) {
			offsetCorner(i, i == 0 || i == 3 ? -dx : dx, i < 2 ? -dy : dy);
		}
	}

	/**
	 * Moves one corner by the screen offset (dx, dy) projected on the quad's sides, and its two
	 * neighbours with it so the quad stays a rectangle with the same rotation. The opposite corner
	 * stays put. For an unrotated quad the corner moves by exactly (dx, dy).
	 */
	public void moveCorner(int index, float dx, float dy) {
		double rad = Math.toRadians(rotation);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		float alongX = dx * cos + dy * sin;
		float alongY = dy * cos - dx * sin;
		offsetCorner(index, alongX, alongY);
		// 3 - index shares the left or right side with the corner, index ^ 1 the top or bottom one.
		offsetCorner(3 - index, alongX, 0);
		offsetCorner(index ^ 1, 0, alongY);
	}

	// Adds (alongX, alongY), given in the quad's unrotated frame, to a corner.
	private void offsetCorner(int index, float alongX, float alongY) {
		double rad = Math.toRadians(rotation);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		Point2D p = corners[index];
		p.set(p.x + alongX * cos - alongY * sin, p.y + alongX * sin + alongY * cos);
	}
}
