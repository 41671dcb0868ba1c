package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

public class RadialGradientFilter implements ImageFilter {

	@Override
	public FilterOutput apply(Context context, Bitmap bitmap, Bundle params)
			throws FilterException {
		FilterOutput output = FilterOutput.forBitmap(bitmap);
		Canvas canvas = output.getCanvas();

		// The radius is a fraction of the bitmap width. For example, 0.5 on an 800 px image gives
		// 400 px, reaching the side edges from the center.
		float radius = params.getFloat("a");
		// Colors and positions must have the same length, with at least two colors. Positions may
		// be null to space the colors evenly.
		int[] colors = params.getIntArray("b");
		float[] positions = params.getFloatArray("c");

		int canvasWidth = bitmap.getWidth();
		int canvasHeight = bitmap.getHeight();
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		// Integer division: a 101 px width puts the center at 50, not 50.5.
		float cx = canvasWidth / 2;
		float cy = canvasHeight / 2;

		// CLAMP extends the last color beyond the radius to the corners. The gradient is painted
		// over the image, so only its alpha lets the picture show through.
		RadialGradient gradient = new RadialGradient(cx, cy, radius * canvasWidth, colors, positions, Shader.TileMode.CLAMP);
		paint.setShader(gradient);

		canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);	
		return output;
	}
	
	/**
	 * Creates params for the filter.
	 * @param radius as a factor of the width (0.5 is radius equal to half the width)
	 * @param colors the colors to use, for example: new int[] {Color.RED, Color.GREEN, Color.BLUE}
	 * @param colorPositions defines on which position of the radius you want the color to appear  , for example: 
	 * 	new float[] {0, 0.5f, 1f}
	 */
	public static Bundle createBundle(float radius, int[] colors, float[] colorPositions) {
		Bundle bundle = new Bundle();
		bundle.putFloat("a", radius);
		bundle.putIntArray("b", colors);
		bundle.putFloatArray("c", colorPositions);
		return bundle;
	}
	
}
