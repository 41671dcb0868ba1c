package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

/**
 * Black and white with strong contrast. Contrast 0.4 with brightness -0.2 keeps mid-grey (127.5)
 * in place and pushes darker and lighter greys apart.
 */
public class BwFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    float[] matrix = FilterUtils.adjustedColorMatrix(0f, 0.4f, -0.2f);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));
  }
}
