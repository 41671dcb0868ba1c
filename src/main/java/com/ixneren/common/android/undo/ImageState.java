package com.ixneren.common.android.undo;

/**
 * An image at one step: the id of its bitmap in a bitmap cache and the frame drawn around it.
 */
public class ImageState implements UndoState {
	private String bitmapId;
	private String frameId;
	private long timestamp;

	public ImageState(String bitmapId, String frameId) {
		this.bitmapId = bitmapId;
		this.frameId = frameId;
		this.timestamp = System.currentTimeMillis();
	}

	protected ImageState(ImageState imageState) {
		this(imageState.bitmapId, imageState.frameId);
		this.timestamp = imageState.timestamp;
	}

	public String getBitmapId() {
		return bitmapId;
	}

	public String getFrameId() {
		return frameId;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
