/*
 * Draws the bitmap through a color matrix filter whose values come from the bundle key that
 * createBundle fills.
 */
package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Applies a color matrix filter.
 */
public class ColorMatrixFilter implements ImageFilter {
	
	@Override
	public FilterOutput apply(Context context, Bitmap bitmap, Bundle params)
			throws FilterException {
    	if (bitmap == null) {
    		return null;
    	}
    	
    	FilterOutput output = FilterOutput.forBitmap(bitmap);
    	
    	// ColorMatrixColorFilter expects 20 values as a 4x5 row-major matrix, so each output
    	// channel is its row multiplied by (R, G, B, A, 1); the identity matrix leaves colors
    	// unchanged.
    	float matrixValues[] = params.getFloatArray("e");
    	ColorMatrix cm = new ColorMatrix();
    	cm.set(matrixValues);
    	
    	Paint paint = new Paint();
    	paint.setColorFilter(new ColorMatrixColorFilter(matrixValues));
		Matrix matrix = new Matrix();
		Canvas canvas = output.getCanvas();
		// The identity Matrix draws the bitmap at the origin without scaling.
		canvas.drawBitmap(bitmap, matrix, paint);

		return output;
	}
	
	public static Bundle createBundle(float e[]) {
		Bundle bundle = new Bundle();
		bundle.putFloatArray("e" , e );
		return bundle;
	}

}
