/*
 * Fades a photo with one colour matrix, a FilterUtils adjustment followed by a channel scale,
 * passed to ColorMatrixFilter whose output is returned as is; extras are not read.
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
 * Worn, faded print: low saturation and contrast, lifted blacks and a yellowed cast.
 */
public class WornFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix(FilterUtils.adjustedColorMatrix(0.4f, -0.3f, 0.12f));
    ColorMatrix yellowed = new ColorMatrix();
    // Red is scaled by 1.05 and blue by 0.85, so a grey of 200 after the adjustment becomes 210,
    // 200, 170.
    yellowed.setScale(1.05f, 1f, 0.85f, 1f);
    matrix.postConcat(yellowed);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
  }
}
