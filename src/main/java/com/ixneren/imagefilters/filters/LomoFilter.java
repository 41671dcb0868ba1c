/*
 * Tints the bitmap in place, scaling red and blue by about 0.948 and green by about 1.148, then
 * lowers saturation to 0.85. It redraws src onto itself through that colour filter, then darkens
 * the edges with FilterUtils.applyVignette using a factor of 10.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

public class LomoFilter implements ImageFilter {

  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras)
      throws FilterException {

    int w = src.getWidth();
    int h = src.getHeight();

    Canvas canvas = new Canvas(src);

    Paint paint = new Paint();
    paint.setAntiAlias(true);

    float r = 0.7480315f;
    float g = 0.7480315f;
    float b = 0.7480315f;

    ColorMatrix m1 = new ColorMatrix();
    m1.reset();
    m1.setScale((float) (r + 0.2), (float) (g + 0.4), (float) (b + 0.2), 1f);

    ColorMatrix m2 = new ColorMatrix();
    m2.reset();
    m2.setSaturation(0.85f);

    ColorMatrix m = new ColorMatrix();
    m.reset();
    // postConcat applies m1 before m2, so the channel scaling happens first and the desaturation
    // works on the tinted colours.
    m.postConcat(m1);
    m.postConcat(m2);

    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(m);
    paint.setColorFilter(filter);
    canvas.drawBitmap(src, 0, 0, paint);

    double vusfactor = 10;
    FilterUtils.applyVignette(src, vusfactor);

    return FilterOutput.forBitmap(src);
  }
}
