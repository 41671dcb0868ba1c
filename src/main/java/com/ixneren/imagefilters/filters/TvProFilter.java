/*
 * Applies a strong contrast matrix of 2.1 around mid-grey, with blue boosted 1.2 times more. The
 * offset is (-0.5*2.1 + 0.5)*255 = -140.25, so red and green keep 127.5 fixed. Blue at 127.5
 * becomes 181, which shifts mid-tones blue. Alpha is unchanged.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

public class TvProFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    FilterOutput output = FilterOutput.forBitmap(src);
    float contrast = 2.1f;
    float value = (-0.5f * contrast + 0.5f) * 255f;

    ColorMatrix matrix = new ColorMatrix();
    matrix.set(new float[] { contrast, 0f, 0f, 0f, value, 0f, contrast, 0f, 0f, value, 0f, 0f, contrast*1.2f, 0f, value, 0f, 0f, 0f, 1f, 0f });

    ColorMatrixFilter cmFilter = new ColorMatrixFilter();
    cmFilter.apply(context, src, ColorMatrixFilter.createBundle(matrix.getArray()));

    return output;
  }
}
