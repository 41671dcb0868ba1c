package com.ixneren.common.android.media.model;

/**
 * A brush: its type (0 round, 1 diagonal, 2 eraser, 3 paints back the pixels of a source bitmap),
 * its radius as a fraction of the image width, its colour (the alpha sets the strength of one
 * stamp) and its softness (the outer fraction of the radius that fades out).
 */
public class DrawingBrush {
	private final int type;
	private float radius;
	private int color;
	private final float softness;

	public DrawingBrush(int type, float radius) {
		this(type, radius, 0, 0f);
	}

	public DrawingBrush(int type, float radius, int color, float softness) {
		this.type = type;
		this.radius = radius;
		this.color = color;
		this.softness = softness;
	}

	public int getType() {
		return type;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getSoftness() {
		return softness;
	}
}
