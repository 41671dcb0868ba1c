package com.ixneren.common.android.collagemaker.model;

/**
 * A background texture drawn from a drawable. A size scale of 0 tiles it at its own size, 1
 * stretches it over the background, anything else tiles it at that part of the collage width.
 */
public class Texture {
	private String id;
	private int drawableResourceId;
	private float sizeScale;
	private boolean unlisted;

	public Texture(String id, int drawableResourceId, float sizeScale) {
		this.id = id;
		this.drawableResourceId = drawableResourceId;
		this.sizeScale = sizeScale;
	}

	public String getId() {
		return id;
	}

	public boolean isUnlisted() {
		return unlisted;
	}

	public int getDrawableResourceId() {
		return drawableResourceId;
	}

	public float getSizeScale() {
		return sizeScale;
	}
}
