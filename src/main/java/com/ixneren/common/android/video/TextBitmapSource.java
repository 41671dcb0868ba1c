/*
 * Draws one line of text centered on an optionally filled rectangle and hands it out as a cached
 * bitmap through the BitmapProvider contract. The ratios and colors set in the constructor or by
 * the chaining setters fix both the bitmap's size relative to the requested width and its cache
 * key. loadBitmap draws once into a field that getBitmap and isLoaded read until release clears
 * it.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixneren.common.android.TextLayoutUtils;
import com.ixneren.common.android.media.ImageLoadError;

/**
 * Creates a Bitmap Provider that has text on a solid background
 *
 */
public class TextBitmapSource extends BitmapProvider {

	private String text;
	private Bitmap bitmap = null;
	private int backgroundColor = 0x60000000;
	private int textColor = 0xFFFFFFFF;
	private float widthRatio;
	private float heightRatio;
	private String cacheKey = null;
	private float textSizeRatio = 0.05f;
	
	public TextBitmapSource(String text, float widthRatio, float heightRatio) {
		super();
		
		this.text = text;
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
	}
	
	/**
	 * Sets the background color to draw. Use 0 for transparent background.
	 */
	public TextBitmapSource setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	
	/**
	 * Set the height of the text as ratio of the bitmap width
	 *
	 * @see {@link Paint#setTextSize(float)}.
	 */
	public TextBitmapSource setTextSizeRatio(float textSizeRatio) {
		this.textSizeRatio = textSizeRatio;
		return this;
	}

	@Override
	public String getKey() {
		// Built lazily on the first call and then reused, so setters called afterwards do not
		// change the key.
		if (cacheKey == null) {
			cacheKey = "smtext/" + text + "/" + widthRatio + "," + heightRatio + "," + backgroundColor + "," + textColor + "," + textSizeRatio;
		}
		return cacheKey;
	}	

	@Override
	public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
		if (bitmap == null) {
			try {
				// Both sides scale from maxWidth, so the shape follows getAspectRatio; for
				// example, maxWidth 1000 with ratios 0.8 and 0.2 gives 800 by 200.
				int width = (int) (maxWidth * widthRatio);
				int height = (int) (maxWidth * heightRatio);
				
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
				// A transparent color skips the fill, and the new bitmap's cleared pixels become
				// the background.
				if (backgroundColor != Color.TRANSPARENT) {
					backgroundPaint.setColor(backgroundColor);
					canvas.drawRect(0, 0, width, height, backgroundPaint);
				}
				
				// Text size follows the bitmap width; an 800-pixel width at the default ratio of
				// 0.05 gives 40.
				backgroundPaint.setTextSize(width * textSizeRatio);
				backgroundPaint.setColor(textColor);
				
				float textX = TextLayoutUtils.getHorizontalTextX(0, width, TextLayoutUtils.HorizontalAlignment.CENTER, backgroundPaint, text);
				float textY = TextLayoutUtils.getVerticalTextY(0, height, TextLayoutUtils.VerticalAlignment.CENTER, backgroundPaint);
				canvas.drawText(text, textX, textY, backgroundPaint);
				clearError();
			} catch (OutOfMemoryError oome) {
        setError(ImageLoadError.OUT_OF_MEMORY);
      }
		}
		return bitmap;
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public void release(Context context) {
		bitmap = null;
	}

	@Override
	public float getAspectRatio(Context context) {
		// Computed from the ratios alone, so it needs no load; a heightRatio of 0 would give
		// infinity.
		return widthRatio / heightRatio;
	}

	@Override
	public boolean isLoaded() {
		return bitmap != null;
	}

}
