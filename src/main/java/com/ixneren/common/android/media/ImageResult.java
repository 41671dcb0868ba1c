package com.ixneren.common.android.media;

import android.graphics.Bitmap;

/**
 * A loaded image; the bitmap is null when loading failed.
 */
public class ImageResult {
	private Bitmap bitmap;

	public ImageResult(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
