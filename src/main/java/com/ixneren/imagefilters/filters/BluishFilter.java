/*
 * Builds a per-channel scale matrix and hands its array to the matrix filter, returning that
 * filter's output.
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
 * Blue tint: blue is raised, red and green lowered.
 */
public class BluishFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix();
    // Red is scaled by 0.85, green by 0.95, blue by 1.25 and alpha by 1, so a blue value of 200
    // reaches 250.
    matrix.setScale(0.85f, 0.95f, 1.25f, 1f);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
  }
}
