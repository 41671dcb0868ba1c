/*
 * Applies an adjusted colour matrix to src, then returns the output of a radial gradient pass over
 * it; the matrix pass's own output is discarded.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;
import com.ixneren.imagefilters.filters.basic.RadialGradientFilter;

/**
 * Shadowed: darker and more contrasty, with the edges sinking into shadow.
 */
public class ShadowFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    float[] matrix = FilterUtils.adjustedColorMatrix(0.8f, 0.25f, -0.2f);
    new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));
    // Stops stay clear up to half the radius, then fade to 0x99 black, about 60% opacity, at the
    // edge.
    return new RadialGradientFilter().apply(context, src, RadialGradientFilter.createBundle(0.8f,
        new int[] {0x00000000, 0x00000000, 0x99000000}, new float[] {0f, 0.5f, 1f}));
  }
}
