package com.ixneren.common.android.collagemaker.model;

/**
 * A hole of a layout, in units of the collage side. Its points are one radius (a circle), a half
 * width and half height (a rectangle), or the x,y pairs of a polygon.
 */
public class Hole {
	private float centerX;
	private float centerY;
	private float[] points;
	private float width;
	private float height;

	public Hole(float centerX, float centerY, float... points) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.points = points;
		if (points.length <= 2) {
			width = 2 * points[0];
			height = 2 * points[points.length - 1];
		} else {
			for (int i = 0; i < points.length - 1; i += 2) {
				width = Math.max(width, 2 * Math.abs(points[i] - centerX));
				height = Math.max(height, 2 * Math.abs(points[i + 1] - centerY));
			}
		}
	}

	public float getAdjustedCenterX(float scale) {
		return centerX * scale;
	}

	public float getAdjustedCenterY(float scale) {
		return centerY * scale;
	}

	public float[] getAdjustedPoints(float scale) {
		float[] adjusted = new float[points.length];
		for (int i = 0; i < points.length; i++) {
			adjusted[i] = points[i] * scale;
		}
		return adjusted;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
