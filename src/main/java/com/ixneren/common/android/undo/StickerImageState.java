package com.ixneren.common.android.undo;

/**
 * An image step that placed a sticker: its file, size, rotation, position (fractions of the
 * image), opacity, aspect and mirroring.
 */
public class StickerImageState extends ImageState {
	private String stickerUri;
	private float relativeWidth;
	private float rotation;
	private float relativeX;
	private float relativeY;
	private float opacity;
	private float aspectRatio;
	private boolean mirrored;

	public StickerImageState(ImageState imageState, String stickerUri, float relativeWidth, float rotation, float relativeX, float relativeY, float opacity, float aspectRatio, boolean mirrored) {
		super(imageState);
		this.stickerUri = stickerUri;
		this.relativeWidth = relativeWidth;
		this.rotation = rotation;
		this.relativeX = relativeX;
		this.relativeY = relativeY;
		this.opacity = opacity;
		this.aspectRatio = aspectRatio;
		this.mirrored = mirrored;
	}
}
