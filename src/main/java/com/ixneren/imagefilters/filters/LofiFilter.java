package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;
import com.ixneren.imagefilters.filters.basic.RadialGradientFilter;

/**
 * Lo-fi camera look: saturated, contrasty colours and dark corners.
 */
public class LofiFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    float[] matrix = FilterUtils.adjustedColorMatrix(1.4f, 0.3f, -0.15f);
    new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));
    // Clear out to 60% of the radius (0.75 of the width), then darker up to 70% black.
    return new RadialGradientFilter().apply(context, src, RadialGradientFilter.createBundle(0.75f,
        new int[] {0x00000000, 0x00000000, 0xb3000000}, new float[] {0f, 0.6f, 1f}));
  }
}
