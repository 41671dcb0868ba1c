package com.ixneren.common.android.media.model;

/**
 * A sticker placed on a part of a face.
 */
public class FacePart extends MediaItem {

	/**
	 * @param naturalWidth null when the item gives none; the sticker default of 0.3 is used then
	 */
	public FacePart(String id, AssetUri assetUri, Float naturalWidth, String colorizeMode, String facepartType) {
		super(id, assetUri, naturalWidth != null ? naturalWidth : 0.3f, 5, false, colorizeMode);
	}
}
