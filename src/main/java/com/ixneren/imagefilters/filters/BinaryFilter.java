/*
 * Turns the bitmap pure black and white in two ColorMatrixFilter passes over src: first to
 * greyscale, then a threshold. FilterOutput is built first, so a bitmap that cannot take a Canvas
 * fails with FilterException before any pass runs.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

public class BinaryFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    FilterOutput output = FilterOutput.forBitmap(src);

    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(0);

    ColorMatrixFilter cmFilter = new ColorMatrixFilter();
    cmFilter.apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));

    // For an opaque pixel each channel becomes 255*c + 255 - 32640 = 255*(c - 127), clamped to
    // 0..255. So grey 127 or lower turns 0, and 128 or higher turns 255.
    float m = 255f;
    float t = -255*128f;
    matrix.set (new float[]{m, 0, 0, 1, t, 0, m, 0, 1, t, 0, 0, m, 1, t, 0, 0, 0, 1, 0});
    cmFilter = new ColorMatrixFilter();
    cmFilter.apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));

    return output;
  }
}
