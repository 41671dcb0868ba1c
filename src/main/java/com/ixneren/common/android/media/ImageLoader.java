package com.ixneren.common.android.media;

import android.content.Context;
import android.graphics.Point;

import com.ixneren.common.android.BitmapHelper;

/**
 * Loads image files sampled down to about the size they are shown at.
 */
public class ImageLoader {

	/**
	 * The largest power of two that keeps the image's longer side at least boundingRectSize *
	 * extraScale pixels; 1 when the size is unknown.
	 */
	public static int calculateSampleSize(String path, int boundingRectSize, float extraScale) {
		Point size = BitmapHelper.getImageSize(path);
		float target = boundingRectSize * extraScale;
		int longer = Math.max(size.x, size.y);
		int sampleSize = 1;
		while (target > 0 && longer / (sampleSize * 2) >= target) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	public static ImageResult load(Context context, String path, int boundingRectSize) {
		return new ImageResult(BitmapHelper.loadBitmapSampled(path, calculateSampleSize(path, boundingRectSize, 1f), 4));
	}

	public static Point getImageSize(String path) {
		return BitmapHelper.getImageSize(path);
	}
}
