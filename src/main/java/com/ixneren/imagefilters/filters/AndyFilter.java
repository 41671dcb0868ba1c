/*
 * Runs a colour-matrix pass over src, then posterizes src's own pixels in Java and returns src
 * wrapped as the output, so the bitmap passed in is the one changed.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.ColorMatrixFilter;

/**
 * Pop-art poster: colours are made twice as saturated, then each channel is cut down to four
 * flat levels (0, 85, 170, 255).
 */
public class AndyFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    float[] matrix = FilterUtils.adjustedColorMatrix(2f, 0.2f, -0.1f);
    // The returned output is not kept; the quantising below reads src itself.
    new ColorMatrixFilter().apply(context, src, ColorMatrixFilter.createBundle(matrix));

    int w = src.getWidth();
    int h = src.getHeight();
    int pixels[] = new int[w * h];
    // The whole image is read into one array with stride w, so w * h ints are held at once.
    src.getPixels(pixels, 0, w, 0, 0, w, h);
    for (int i = 0; i < pixels.length; i++) {
      int pixel = pixels[i];
      pixels[i] = Color.argb(Color.alpha(pixel), level(Color.red(pixel)), level(Color.green(pixel)),
          level(Color.blue(pixel)));
    }
    src.setPixels(pixels, 0, w, 0, 0, w, h);
    return FilterOutput.forBitmap(src);
  }

  // 0..63 -> 0, 64..127 -> 85, 128..191 -> 170, 192..255 -> 255
  private static int level(int value) {
    // Integer division picks the band: 200 / 64 = 3, and 3 * 85 gives 255.
    return (value / 64) * 85;
  }
}
