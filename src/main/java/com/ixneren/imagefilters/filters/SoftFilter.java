/*
 * Blurs a mutable copy of src and draws it back over src at half strength through the output's
 * canvas, returning that output.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;

/**
 * Soft focus: a blurred copy of the image is laid over it at half opacity.
 */
public class SoftFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    FilterOutput output = FilterOutput.forBitmap(src);
    BlurImageFilter.BlurParams params = new BlurImageFilter.BlurParams();
    params.radius = 8;
    // The copy keeps src intact as the sharp base; the bitmap from the blur's result is the one
    // drawn.
    Bitmap blurred = new BlurImageFilter().applyBlur(context, src.copy(src.getConfig(), true), params).getBitmap();
    FilterUtils.drawBitmap(output.getCanvas(), context, blurred, src.getWidth(), src.getHeight(), 0.5f);
    return output;
  }
}
