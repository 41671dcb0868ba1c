package com.ixneren.common.android.media.model;

/**
 * A sticker as the registry builds it from a content item: its image, its size relative to the
 * photo's width and how it may be coloured.
 */
public class MediaItem {

	public enum ColorizeMode {
		KEEP_COLOR_VARY_BRIGHTNESS,
		PAINT_REPAINT,
		PAINT_TINT,
		WIDE_COLOR_RANGE
	}

	private String id;
	private AssetUri assetUri;
	private float naturalWidth;
	private int layer;
	private boolean hidden;
	private ColorizeMode colorizeMode;

	/**
	 * @param colorizeMode the name of a {@link ColorizeMode}, or null for none
	 */
	public MediaItem(String id, AssetUri assetUri, float naturalWidth, int layer, boolean hidden, String colorizeMode) {
		this.id = id;
		this.assetUri = assetUri;
		this.naturalWidth = naturalWidth;
		this.layer = layer;
		this.hidden = hidden;
		this.colorizeMode = colorizeMode == null ? null : ColorizeMode.valueOf(colorizeMode);
	}

	public String getId() {
		return id;
	}

	public AssetUri getAssetUri() {
		return assetUri;
	}

	/**
	 * @return the sticker's width as a fraction of the photo's width
	 */
	public float getRelativeSize() {
		return naturalWidth;
	}

	public boolean isHidden() {
		return hidden;
	}

	public ColorizeMode getColorizeMode() {
		return colorizeMode;
	}

	/**
	 * The registry builds new models on every call, so two models of one content item are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof MediaItem && id.equals(((MediaItem) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
