package com.ixneren.common.android.undo;

/**
 * An image step made by a crop, with the crop's scale, offset and rotation.
 */
public class CropImageState extends SizeChangeImageState {
	private float scaleX;
	private float scaleY;
	private float offsetX;
	private float offsetY;
	private float rotation;

	public CropImageState(ImageState imageState, float scaleX, float scaleY, float offsetX, float offsetY, float rotation) {
		super(imageState);
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.rotation = rotation;
	}
}
