package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

/**
 * Darkens the image: a quarter of full brightness is taken off, with a little more contrast.
 */
public class DarkyFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    float[] matrix = FilterUtils.adjustedColorMatrix(0.9f, 0.1f, -0.25f);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));
  }
}
