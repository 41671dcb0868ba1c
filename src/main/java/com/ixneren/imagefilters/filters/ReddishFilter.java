/*
 * Builds a per-channel scale matrix and applies it through the matrix filter in one pass,
 * returning that filter's output.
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
 * Red tint: red is raised, green and blue lowered.
 */
public class ReddishFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix();
    // Red 200 becomes 250 at scale 1.25, while green 200 drops to 180 and blue 200 to 170; alpha
    // keeps scale 1.
    matrix.setScale(1.25f, 0.9f, 0.85f, 1f);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
  }
}
