/*
 * Builds one colour matrix, a FilterUtils adjustment followed by a warm channel scale, and runs it
 * through ColorMatrixFilter. FilterUtils.applyVignette is then called with the source bitmap and
 * 10, and the colour filter's output is returned.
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
 * Vintage print: warm and yellowed, less contrast, with a vignette like LomoFilter's.
 */
public class VintageFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix(FilterUtils.adjustedColorMatrix(0.6f, -0.15f, 0.08f));
    ColorMatrix warm = new ColorMatrix();
    warm.setScale(1.1f, 1f, 0.8f, 1f);
    // postConcat applies warm after the adjustment, so a blue of 200 left by it becomes 160.
    matrix.postConcat(warm);
    FilterOutput output = new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
    FilterUtils.applyVignette(src, 10);
    return output;
  }
}
