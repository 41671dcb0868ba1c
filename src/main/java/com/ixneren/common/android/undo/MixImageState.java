package com.ixneren.common.android.undo;

/**
 * An image step made by mixing a patch onto a background: the background's size ratios and the
 * patch's centre, rotation and scale on it, so the mix can be edited again.
 */
public class MixImageState extends ImageState {
	private float widthRatio;
	private float heightRatio;
	private float centerX;
	private float centerY;
	private float rotate;
	private float scale;

	public MixImageState(ImageState imageState, float widthRatio, float heightRatio, float centerX, float centerY, float rotate, float scale) {
		super(imageState);
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
		this.centerX = centerX;
		this.centerY = centerY;
		this.rotate = rotate;
		this.scale = scale;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public float getRotate() {
		return rotate;
	}

	public float getScale() {
		return scale;
	}
}
