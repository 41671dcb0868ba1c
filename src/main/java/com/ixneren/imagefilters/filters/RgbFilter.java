package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * RGB split: the red channel is taken from the left and the blue channel from the right of each
 * pixel, one percent of the width away (at least one pixel), so edges get coloured fringes.
 */
public class RgbFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    FilterOutput output = FilterOutput.forBitmap(src);
    int w = src.getWidth();
    int h = src.getHeight();
    int shift = Math.max(1, w / 100);
    int pixels[] = new int[w * h];
    src.getPixels(pixels, 0, w, 0, 0, w, h);
    int result[] = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int row = y * w;
        int pixel = pixels[row + x];
        int left = pixels[row + Math.max(0, x - shift)];
        int right = pixels[row + Math.min(w - 1, x + shift)];
        result[row + x] = Color.argb(Color.alpha(pixel), Color.red(left), Color.green(pixel), Color.blue(right));
      }
    }
    src.setPixels(result, 0, w, 0, 0, w, h);
    return output;
  }
}
