/*
 * Merges a desaturation and a channel scale into one colour matrix, then runs one matrix-filter
 * pass and returns its output.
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
 * Cooler colour temperature: a little less saturated, with red lowered and blue raised.
 */
public class CoolFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(0.85f);
    ColorMatrix cool = new ColorMatrix();
    cool.setScale(0.88f, 1f, 1.15f, 1f);
    // The scale comes after saturation, so on a grey pixel of 100 red becomes 88 and blue becomes
    // 115.
    matrix.postConcat(cool);
    return new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));
  }
}
