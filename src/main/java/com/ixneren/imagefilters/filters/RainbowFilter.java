/*
 * Multiplies each channel by its pixel's distance from one corner divided by the bitmap width: red
 * from top-left, green from top-right, blue from bottom-left. Colours fade toward their own corner
 * and can rise above the original further away, up to 255. Example at w=h=100: pixel (0,0) loses
 * all red and keeps green and blue unchanged.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

public class RainbowFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    int w = src.getWidth();
    int h = src.getHeight();

    int pixels[] = new int[w * h];
    src.getPixels(pixels, 0, w, 0, 0, w, h);

    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Every distance is divided by w even for the vertical component, so in tall images
        // factors can well exceed 1 near the bottom edge.
        double cp1 = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) / (double) w;
        double cp2 = Math.sqrt(Math.pow(w - x, 2) + Math.pow(y, 2)) / (double) w;
        double cp3 = Math.sqrt(Math.pow(x, 2) + Math.pow(h - y, 2)) / (double) w;

        int index = y * w + x;
        int pixel = pixels[index];
        int R = Color.red(pixel);
        int G = Color.green(pixel);
        int B = Color.blue(pixel);
        R = (int) (cp1 * R);
        G = (int) (cp2 * G);
        B = (int) (cp3 * B);

        R = Math.min(255, Math.max(0, R));
        G = Math.min(255, Math.max(0, G));
        B = Math.min(255, Math.max(0, B));

        // Color.rgb writes an opaque pixel, so any transparency in src is lost.
        pixels[index] = Color.rgb(R, G, B);
      }
    }
    src.setPixels(pixels, 0, w, 0, 0, w, h);
    return FilterOutput.forBitmap(src);
  }
}
