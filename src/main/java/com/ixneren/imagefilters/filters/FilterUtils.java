/*
 * Shared static helpers for the filters: drawing a resource, file or bitmap stretched over a
 * canvas with an alpha, building a colour matrix from saturation, contrast and brightness, and
 * darkening pixels outside a circle as a vignette.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.BitmapHelper;

public class FilterUtils {
  private static final String TAG = FilterUtils.class.getSimpleName();


  public static void drawResource(Canvas canvas, Context context, int resId, int width, int height) {
    // Overload that draws the resource fully opaque.
    drawResource(canvas, context, resId, width, height, 1f);
  }

  public static void drawResource(Canvas canvas, Context context, int resId, int width, int
      height, float alpha) {
    Resources resources = context.getResources();
    Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);

    drawBitmap(canvas, context, bitmap, width, height, alpha);
  }

  public static void drawFile(Canvas canvas, Context context, String path, int width, int
      height, float alpha) {
    final int opasity = 3;
    Bitmap bitmap = BitmapHelper.loadBitmapSampled(path, 1, opasity);

    drawBitmap(canvas, context, bitmap, width, height, alpha);
  }

  public static void drawBitmap(Canvas canvas, Context context, Bitmap bitmap, int width, int
      height, float alpha) {

    Paint p = new Paint();
    // alpha is a 0..1 fraction turned into the paint's 0..255 alpha; 0.5 gives 127.
    p.setAlpha((int) (255 * alpha));
    Matrix matrix = new Matrix();
    // Scales the two axes independently to fill width x height exactly, so the aspect ratio is not
    // kept.
    matrix.postScale(width / (float)bitmap.getWidth(), height / (float)bitmap.getHeight());
    canvas.drawBitmap(bitmap, matrix, p);
  }

  /**
   * Starts from a saturation matrix, then multiplies every colour-row coefficient and offset by (1
   * + contrast) and adds brightness*255 to the offsets. Example: saturation 1, contrast 0.5,
   * brightness 0.1 gives a diagonal of 1.5 and offsets of 25.5. The alpha row is left unchanged.
   */
  public static float[] adjustedColorMatrix(float saturation, float contrast, float brightness) {
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(saturation);

    float[] old = colorMatrix.getArray();

    // adjust contrast
    old[0] *= 1 + contrast;
    old[1] *= 1 + contrast;
    old[2] *= 1 + contrast;
    old[3] *= 1 + contrast;
    old[4] = old[4] * (1 + contrast) + brightness * 255;

    old[5] *= 1 + contrast;
    old[6] *= 1 + contrast;
    old[7] *= 1 + contrast;
    old[8] *= 1 + contrast;
    old[9] = old[9] * (1 + contrast) + brightness * 255;

    old[10] *= 1 + contrast;
    old[11] *= 1 + contrast;
    old[12] *= 1 + contrast;
    old[13] *= 1 + contrast;
    old[14] = old[14] * (1 + contrast) + brightness * 255;

    colorMatrix.set(old);

    return colorMatrix.getArray();
  }

  /**
   * Reads all pixels, darkens every pixel whose distance from the centre exceeds 95% of half the
   * width, and writes them back. Pixels it changes are rebuilt with Color.rgb, so their alpha
   * becomes 255.
   */
  public static void applyVignette(Bitmap srcBitmap, double vusfactor) {
    int width = srcBitmap.getWidth();
    int height = srcBitmap.getHeight();

    int pixels[] = new int[width * height];
    srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    // Integer arithmetic: width 1000 gives 500*95/100 = 475; the radius uses only the width, so
    // the clear area is a circle even in tall images.
    double frendradius = (((width / 2) * 95) / 100);

    double midx = width / 2;
    double midy = height / 2;

    int centerhole = 0;

    for (int y = centerhole; y < height; y++) {
      for (int x = centerhole; x < width; x++) {
        double dist = Math.sqrt(Math.pow(midx - x, 2) + Math.pow(midy - y, 2));
        int index = y * width + x;

        if (dist > frendradius) {
          int pixel = pixels[index];
          int R = Color.red(pixel);
          int G = Color.green(pixel);
          int B = Color.blue(pixel);
          // Darkening amount is |1 - ((dist - r)/vusfactor)^2|, which grows with the square of the
          // distance past the radius. With vusfactor 10, a pixel 30 px outside loses 8 per channel
          // and one 100 px outside loses 99.
          dist = vignetteFactor(frendradius, dist, vusfactor);
          dist = Math.abs(dist);

          R = (int) (R - dist);
          G = (int) (G - dist);
          B = (int) (B - dist);

          R = Math.min(255, Math.max(0, R));
          G = Math.min(255, Math.max(0, G));
          B = Math.min(255, Math.max(0, B));

          pixels[index] = Color.rgb(R, G, B);
        }
      }
    }
    srcBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  private static double vignetteFactor(double r, double x, double vun) {
    double y = 1 - Math.pow((x - r) / vun, 2);// vy=(1-((vx-vr)/vun)^2)
    return y;
  }
}
