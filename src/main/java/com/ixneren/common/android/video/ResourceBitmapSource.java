/*
 * Supplies a bitmap decoded from an app resource through the BitmapProvider contract, and can
 * rotate its hue. loadBitmap decodes once and keeps the result in a field that getBitmap, isLoaded
 * and getAspectRatio read. release recycles that bitmap, so the next load decodes again. A nonzero
 * shift sends the decoded image through a color-matrix filter built by createHueFilter.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.ixneren.common.android.media.ImageLoadError;

public class ResourceBitmapSource extends BitmapProvider {
	private int resourceId;
	private Bitmap bitmap;
	private String description;
	
	private int hueShift = 0;

	public ResourceBitmapSource(int resourceId) {
		this(resourceId, 0);
	}
	
	public ResourceBitmapSource(int resourceId, int hueShift) {
		this.resourceId = resourceId;
		this.hueShift = hueShift;
		// The key includes the shift, so one resource drawn with two shifts yields two distinct
		// cache keys.
		description = "res:" + resourceId + " color: " + hueShift;
	}
		
	@Override
	public String getKey() {
		return description;
	}

	@Override
	public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
		// Decodes only once, and maxWidth and maxHeight are not used, so the resource comes back
		// at its decoded size.
		if (bitmap == null) {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
				if (hueShift != 0) {
					applyColorFilter();
				}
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
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	public float getAspectRatio(Context context) {
		// Loads the bitmap if needed; if loading failed, it returns a square ratio of 1 instead of
		// dividing by a missing height.
		loadBitmap(context, 0, 0);
		return bitmap == null ? 1f : bitmap.getWidth() / (float)bitmap.getHeight();
	}

	@Override
	public boolean isLoaded() {
		return bitmap != null;
	}
	
	private void applyColorFilter() {
		Paint paint = new Paint();
		paint.setColorFilter(createHueFilter(hueShift));
		// The decoded image is drawn once through the filtering paint onto a new bitmap of the
		// same size, which then replaces it in the field.
		Bitmap srcBitmap = bitmap;
		bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(srcBitmap, 0, 0, paint);
	}
	
	// Hue rotation filter; a shift of 100 is a full turn
	private static ColorFilter createHueFilter(float angle) {
		// Turns the shift into radians: a shift of 25 gives PI/2, and 50 gives PI.
		angle = (float)Math.PI * angle / 50;
    final float lumaR = 0.213f;
    final float lumaG = 0.715f;
    final float lumaB = 0.072f;

    final float cos = (float)Math.cos(angle);
    final float sin = (float)Math.sin(angle);

    float matrix[] = new float[20];

    // Rows 0, 5 and 10 produce red, green and blue; each mixes the luma weights with cosine and
    // sine terms of the angle, while alpha passes through and offsets stay zero.
    matrix[0] = (lumaR + (cos * (1 - lumaR))) + (sin * -lumaR);
    matrix[1] = (lumaG + (cos * -lumaG)) + (sin * -lumaG);
    matrix[2] = (lumaB + (cos * -lumaB)) + (sin * (1 - lumaB));
    matrix[3] = 0;
    matrix[4] = 0;
    matrix[5] = (lumaR + (cos * -lumaR)) + (sin * 0.143f);
    matrix[6] = (lumaG + (cos * (1 - lumaG))) + (sin * 0.140f);
    matrix[7] = (lumaB + (cos * -lumaB)) + (sin * -0.283f);
    matrix[8] = 0;
    matrix[9] = 0;
    matrix[10] = (lumaR + (cos * -lumaR)) + (sin * -(1 - lumaR));
    matrix[11] = (lumaG + (cos * -lumaG)) + (sin * lumaG);
    matrix[12] = (lumaB + (cos * (1 - lumaB))) + (sin * lumaB);
    matrix[13] = 0;
    matrix[14] = 0;
    matrix[15] = 0;
    matrix[16] = 0;
    matrix[17] = 0;
    matrix[18] = 1;
    matrix[19] = 0;

    ColorMatrix toHueMatrix = new ColorMatrix();
    // At angle zero the identity matrix is kept, leaving colors untouched.
    if (angle != 0) {
      toHueMatrix.postConcat(new ColorMatrix(matrix));
    }

    return new ColorMatrixColorFilter(toHueMatrix);
	}
}
