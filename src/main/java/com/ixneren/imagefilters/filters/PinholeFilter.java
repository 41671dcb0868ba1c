/*
 * Runs an adjusted colour-matrix pass on src, then a radial gradient pass whose output is
 * returned; the first pass's output is not kept.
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
 * Pinhole camera: nearly colourless, with a small bright centre and heavily darkened edges.
 */
public class PinholeFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    float[] matrix = FilterUtils.adjustedColorMatrix(0.2f, 0.2f, -0.1f);
    new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));
    // Stops are clear, clear and 0xf0 black at 0, 0.3 and 1, so only the inner 30% of the radius
    // is untouched before the edge goes almost fully black.
    return new RadialGradientFilter().apply(context, src, RadialGradientFilter.createBundle(0.6f,
        new int[] {0x00000000, 0x00000000, 0xf0000000}, new float[] {0f, 0.3f, 1f}));
  }
}
