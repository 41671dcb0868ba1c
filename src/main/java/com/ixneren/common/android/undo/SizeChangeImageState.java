package com.ixneren.common.android.undo;

/**
 * An image step that changed the image size.
 */
public class SizeChangeImageState extends ImageState {
	public SizeChangeImageState(ImageState imageState) {
		super(imageState);
	}
}
