package com.ixneren.common.android.collagemaker.model;

import com.ixneren.common.android.media.model.Image;

/**
 * The background of a collage: a texture, an image or a plain colour, cut by a shape (found by
 * name) and optionally covered by a frame.
 */
public class Background implements Cloneable {
	private String shapeId;
	private String textureId;
	private String frameId;
	private Image image;
	private int color;

	public Background() {
	}

	public Background(String shapeId, String textureId) {
		this.shapeId = shapeId;
		this.textureId = textureId;
	}

	public String getShapeId() {
		return shapeId;
	}

	public String getTextureId() {
		return textureId;
	}

	public String getFrameId() {
		return frameId;
	}

	public Image getImage() {
		return image;
	}

	public int getColor() {
		return color;
	}

	@Override
	public Background clone() {
		Background clone = new Background(shapeId, textureId);
		clone.frameId = frameId;
		clone.image = image == null ? null : image.clone();
		clone.color = color;
		return clone;
	}
}
