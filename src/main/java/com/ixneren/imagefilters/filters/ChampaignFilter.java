/*
 * Combines an adjusted colour matrix and a golden channel scale into one matrix, then applies it
 * in a single matrix-filter pass.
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
 * Champagne: soft, slightly bright golden tone.
 */
public class ChampaignFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix(FilterUtils.adjustedColorMatrix(0.85f, -0.1f, 0.06f));
    ColorMatrix golden = new ColorMatrix();
    golden.setScale(1.12f, 1.04f, 0.82f, 1f);
    // postConcat applies golden after the adjustment, so it acts on already adjusted colours: blue
    // 200 leaving the adjustment ends at 164.
    matrix.postConcat(golden);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
  }
}
