package com.ixneren.common.android.undo;

import com.ixneren.common.android.textrendering.TextSpec;

/**
 * An image step that placed a text: its spec, size, rotation, scale, position (fractions of the
 * image) and aspect.
 */
public class TextImageState extends ImageState {
	private TextSpec textSpec;
	private float relativeWidth;
	private float rotation;
	private float scale;
	private float relativeX;
	private float relativeY;
	private float aspectRatio;

	public TextImageState(ImageState imageState, TextSpec textSpec, float relativeWidth, float rotation, float scale, float relativeX, float relativeY, float aspectRatio) {
		super(imageState);
		this.textSpec = textSpec;
		this.relativeWidth = relativeWidth;
		this.rotation = rotation;
		this.scale = scale;
		this.relativeX = relativeX;
		this.relativeY = relativeY;
		this.aspectRatio = aspectRatio;
	}
}
