/*
 * Passes a hand-written 4x5 colour matrix to the matrix filter and returns that filter's output.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

/**
 * Inverts the colours: each channel c becomes 255 - c. Alpha is kept.
 */
public class NegativeFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    // Rows give R, G, B and A; each row's fifth number is an offset, so red 55 maps to -55 + 255 =
    // 200.
    float[] matrix = new float[] {
        -1, 0, 0, 0, 255,
        0, -1, 0, 0, 255,
        0, 0, -1, 0, 255,
        0, 0, 0, 1, 0 };
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));
  }
}
