/*
 * Keeps an image step's strokes in its own list, which addStroke extends and getStrokes hands out
 * live, not copied.
 */
package com.ixneren.common.android.undo;

import com.ixneren.common.android.media.model.DrawingStroke;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An image step made by brush strokes, with the strokes that made it.
 */
public class DrawImageState extends ImageState {
	private final List<DrawingStroke> strokes = new ArrayList<DrawingStroke>();

	public DrawImageState(ImageState imageState) {
		super(imageState);
	}

	/**
	 * Copies the given strokes in, so later changes to that list leave this state alone.
	 */
	public DrawImageState(ImageState imageState, List<DrawingStroke> strokes) {
		super(imageState);
		this.strokes.addAll(strokes);
	}

	public void addStroke(DrawingStroke stroke) {
		strokes.add(stroke);
	}

	public Collection<DrawingStroke> getStrokes() {
		return strokes;
	}
}
