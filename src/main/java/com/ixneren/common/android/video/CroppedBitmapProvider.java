/*
 * Produces a bitmap covering a rectangle of another provider's bitmap, with the rectangle given as
 * fractions in [0,1] of that bitmap's width and height. The first load asks the source for its
 * bitmap, draws it shifted onto a smaller bitmap, and caches the result until release. The key and
 * aspect ratio are derived from the source's own values and the crop fractions.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.media.ImageLoadError;
import com.ixneren.common.math.MathUtils;

/**
 * A bitmap provider that crops another one into part of it
 */
public class CroppedBitmapProvider extends BitmapProvider {

  private BitmapProvider source;
  private float cropLeft;
  private float cropTop;
  private float cropRight;
  private float cropBottom;
  private String identity;

  private Bitmap cachedBitmap = null;

  public CroppedBitmapProvider(BitmapProvider source,
                               float cropLeft, float cropTop, float cropRight, float cropBottom) {
    this.source = source;
    AppLog.assertTrue(cropLeft >= 0f && cropLeft <= 1f);
    AppLog.assertTrue(cropTop >= 0f && cropTop <= 1f);
    AppLog.assertTrue(cropRight > cropLeft && cropRight <= 1f);
    AppLog.assertTrue(cropBottom > cropTop && cropBottom <= 1f);
    this.cropLeft = cropLeft;
    this.cropTop = cropTop;
    this.cropRight = cropRight;
    this.cropBottom = cropBottom;

    // Appending the crop fractions to the source key gives different crops of one source distinct
    // keys, so the by-key table in a clip sequence keeps them apart.
    identity = source.getKey() + "-cut:" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
  }

  @Override
  public String getKey() {
    return identity;
  }

  @Override
  public synchronized Bitmap loadBitmap(Context context, int size, int maxTextureSize) {
    if (cachedBitmap == null) {
      Bitmap sourceBitmap = source.loadBitmap(context, size, maxTextureSize);
      if (sourceBitmap == null) {
        setError(source.getError());
      } else {
        try {
          // Each side is the source side times the crop span, with 0.1 added before
          // MathUtils.round; for example, a width of 1000 with a span of 0.25 gives round(250.1) =
          // 250.
          Bitmap bitmap = Bitmap.createBitmap(
              MathUtils.round(0.1f + sourceBitmap.getWidth() * (cropRight - cropLeft)),
              MathUtils.round(0.1f + sourceBitmap.getHeight() * (cropBottom - cropTop)),
              sourceBitmap.getConfig());
          if (bitmap != null) {
            Canvas cropCanvas = new Canvas(bitmap);
            // Drawing at the negated crop offset places the crop's top-left corner at the canvas
            // origin, so everything outside the new bitmap's bounds is clipped away.
            cropCanvas.drawBitmap(sourceBitmap,
                -MathUtils.round(sourceBitmap.getWidth() * cropLeft),
                -MathUtils.round(sourceBitmap.getHeight() * cropTop),
                null);
            cachedBitmap = bitmap;
            clearError();
          }
        } catch (OutOfMemoryError e) {
          setError(ImageLoadError.OUT_OF_MEMORY);
        }
      }
    }

    return cachedBitmap;
  }

  @Override
  public Bitmap getBitmap() {
    return cachedBitmap;
  }

  @Override
  public void release(Context c) {
    if (cachedBitmap != null) {
      cachedBitmap.recycle();
      cachedBitmap = null;
    }
  }

  @Override
  public float getAspectRatio(Context c) {
    // Scales the source ratio by the width span over the height span; a source ratio of 2 cropped
    // to half its width and its full height gives 1.
    return source.getAspectRatio(c) * (cropRight - cropLeft) / (cropBottom - cropTop);
  }

  @Override
  public boolean isLoaded() {
    return cachedBitmap != null;
  }

  public BitmapProvider getSource() {
    return source;
  }
}
