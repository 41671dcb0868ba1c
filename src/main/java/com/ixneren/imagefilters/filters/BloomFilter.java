/*
 * Builds the glow on a mutable copy of src, pushes it through a colour-matrix pass and a blur,
 * then screens it through the canvas of the output wrapped around src, which is what gets
 * returned.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;

/**
 * Glow: the highlights are picked out (contrast doubled around a high midpoint, so only light
 * areas stay bright), blurred, and screened over the image.
 */
public class BloomFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    FilterOutput output = FilterOutput.forBitmap(src);
    // Working on a copy leaves src unchanged until the final draw, which needs the original as its
    // base.
    Bitmap glow = src.copy(src.getConfig(), true);
    new ColorMatrixFilter().apply(context, glow, ColorMatrixFilter.createBundle(
        FilterUtils.adjustedColorMatrix(1f, 1f, -1f)));
    BlurImageFilter.BlurParams params = new BlurImageFilter.BlurParams();
    params.radius = 12;
    // The blur's result replaces glow, and its bitmap is what gets drawn.
    glow = new BlurImageFilter().applyBlur(context, glow, params).getBitmap();
    Paint paint = new Paint();
    // SCREEN can only lighten, so dark areas of the glow leave src as it was.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    output.getCanvas().drawBitmap(glow, 0, 0, paint);
    return output;
  }
}
