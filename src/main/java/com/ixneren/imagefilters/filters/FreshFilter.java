/*
 * Gets an adjusted colour matrix from the shared helper and applies it in one matrix-filter pass,
 * returning that pass's output.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

/**
 * Fresh look: brighter and more saturated.
 */
public class FreshFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    // Uses the same helper as the other adjusted-matrix filters, so tuning this look means
    // changing only these three numbers.
    float[] matrix = FilterUtils.adjustedColorMatrix(1.35f, 0.05f, 0.06f);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));
  }
}
