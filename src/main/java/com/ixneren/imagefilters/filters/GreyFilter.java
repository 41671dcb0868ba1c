/*
 * Builds a zero-saturation ColorMatrix and passes its array to the matrix filter, returning that
 * pass's output.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

/**
 * Plain greyscale: R, G and B all become the pixel's luminance.
 */
public class GreyFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix();
    // Saturation 0 gives every channel the same weighted sum of R, G and B, so pure red ends as a
    // dark grey.
    matrix.setSaturation(0);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
  }
}
