/*
 * Tints a photo yellow with a single diagonal colour matrix run through ColorMatrixFilter; extras
 * are not read.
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
 * Yellow, egg-yolk tint: red and green are raised, blue lowered.
 */
public class YolkFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix();
    // These are per-channel factors with alpha kept: a grey of 200 becomes 230, 220, 140.
    matrix.setScale(1.15f, 1.1f, 0.7f, 1f);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
  }
}
