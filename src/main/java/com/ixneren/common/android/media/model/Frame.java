package com.ixneren.common.android.media.model;

/**
 * A photo frame: its menu icon, its image and where the photo sits in it.
 */
public class Frame {
	private String id;
	private AssetUri iconUri;
	private AssetUri imageUri;
	private float[] posInfo;

	/**
	 * @param posInfo relative positions: window left, top, right, bottom, then crop left, right,
	 *                top, bottom
	 */
	public Frame(String id, AssetUri iconUri, AssetUri imageUri, float[] posInfo) {
		this.id = id;
		this.iconUri = iconUri;
		this.imageUri = imageUri;
		this.posInfo = posInfo;
	}

	public String getId() {
		return id;
	}

	public AssetUri getIconUri() {
		return iconUri;
	}

	public AssetUri getImageUri() {
		return imageUri;
	}

	public float getPositioningInfo(int index) {
		return posInfo[index];
	}
}
