package com.ixneren.common.android.media.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One finished stroke: a copy of the brush as it was, the alpha its layer was merged with, and its
 * points as x,y pairs (fractions of the image width and height).
 */
public class DrawingStroke {
	private final DrawingBrush brush;
	private final List<Float> points;
	private int layerAlpha;

	public DrawingStroke(DrawingBrush brush, List<Float> points) {
		this(brush, 255, points);
	}

	public DrawingStroke(DrawingBrush brush, int layerAlpha, List<Float> points) {
		// The callers reuse the brush and clear the point list after each stroke.
		this.brush = new DrawingBrush(brush.getType(), brush.getRadius(), brush.getColor(), brush.getSoftness());
		this.layerAlpha = layerAlpha;
		this.points = new ArrayList<Float>(points);
	}

	public void setLayerAlpha(int layerAlpha) {
		this.layerAlpha = layerAlpha;
	}
}
