/*
 * Wraps a Bitmap that is already in memory as a BitmapProvider. Every load returns that same
 * object whatever size is asked for, isLoaded is always true, and release does nothing.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A source which is in memory already.
 */
public class BitmapSource extends BitmapProvider {

	private Bitmap bitmap;
	private String cacheKey;


	public BitmapSource(Bitmap bitmap) {
		this.bitmap = bitmap;
		// The key combines width, height and the bitmap's hashCode, so bitmaps of equal size are
		// told apart by hashCode. A null bitmap throws NullPointerException here.
		this.cacheKey = "bitmap:" + bitmap.getWidth() + "/" + bitmap.getHeight() + "/" + bitmap.hashCode();
	}

	@Override
	public String getKey() {
		return cacheKey;
	}

	@Override
	public Bitmap loadBitmap(Context context, int width, int height) {
		return bitmap;
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public void release(Context context) {

	}

	@Override
	public float getAspectRatio(Context context) {
		// Width over height as a float, e.g. 1920x1080 gives about 1.78.
		return (float) bitmap.getWidth() / bitmap.getHeight();
	}

	@Override
	public boolean isLoaded() {
		return true;
	}
}
