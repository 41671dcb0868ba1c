/*
 * Custom View that loads an image file, downsampled to roughly its own size, and draws it scaled
 * to cover the view and rotated by the file's EXIF orientation. Loading needs both a path and a
 * non-zero size, so whichever of setSourceBitmapPath or onSizeChanged supplies the second one
 * triggers it. Each load also allocates a blank ARGB_8888 bitmap of the same size for filter
 * output and calls the listener so it can be filled. setShowFiltered switches which bitmap onDraw
 * paints, and both bitmaps share one matrix.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;

import java.io.IOException;

public class FilterImageView extends View {
  private static final String TAG = FilterImageView.class.getSimpleName();
  private Bitmap sourceBitmap;
  private Bitmap filteredBitmap;
  private Matrix matrix = new Matrix();
  private Paint paint = new Paint();
  /**
   * When true, onDraw paints filteredBitmap instead of sourceBitmap, and paints nothing while that
   * bitmap is null.
   */
  private boolean showFiltered = false;
  private String sourcePath;
  private OnBitmapsAllocatedListener listener;

  public FilterImageView(Context context) {
    super(context);
    initPaint();
  }

  public FilterImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaint();
  }

  private void initPaint() {
    // Enables bitmap filtering on the paint, so the scaled or rotated image is sampled smoothly
    // rather than as nearest pixels.
    paint.setFilterBitmap(true);
  }

  Bitmap getSourceBitmap() {
    return sourceBitmap;
  }

  Bitmap getFilteredBitmap() {
    return filteredBitmap;
  }

  void setShowFiltered(boolean showFiltered) {
    this.showFiltered = showFiltered;
    invalidate();
  }

  public void setSourceBitmapPath(String sourceBitmapPath) {
    this.sourcePath = sourceBitmapPath;

    // Before the first layout the size is zero, so loading waits for onSizeChanged to run with the
    // stored path.
    if (getWidth() > 0 && getHeight() > 0) {
      loadBitmaps();
    }
  }

  public void setOnBitmapsAllocatedListener(OnBitmapsAllocatedListener listener) {
    this.listener = listener;
  }

  /* protected methods */

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w > 0 && h > 0 && sourcePath != null) {
      loadBitmaps();
    }
  }

  private void loadBitmaps() {
    if (sourcePath == null) {
      return;
    }

    // Old bitmaps are dropped first, so a failed load leaves the view empty rather than showing
    // the previous image.
    sourceBitmap = null;
    filteredBitmap = null;
    int destWidth  = getWidth();
    int destHeight = getHeight();

    Point size = BitmapHelper.getImageSize(sourcePath);

    // Clamping to 1 keeps the sampling and scale maths from working with zero sizes when the size
    // lookup returns zero.
    int width  = Math.max(1, size.x);
    int height = Math.max(1, size.y);

    // Sample factor: the larger of the rounded width and height ratios, never below 1. Example: a
    // 4000x3000 file in a 1000x800 view gives round(4.0)=4 and round(3.75)=4, so it loads at scale
    // 4.
    int scale = Math.max(1, Math.max(Math.round((float) width/(float) destWidth), Math.round((float)height/(float)destHeight)));
    sourceBitmap = BitmapHelper.loadBitmapSampled(sourcePath, scale, 4);

    if (sourceBitmap != null) {
      // Takes the larger ratio so the image covers the whole view (the overflow is cropped), then
      // caps enlargement at 3x. Example: 1000x750 in 1000x800 gives max(1.0, 1.067)=1.067.
      float desiredScale = Math.max(((float)destWidth)/sourceBitmap.getWidth(), ((float)destHeight)/sourceBitmap.getHeight());
      desiredScale = Math.min(3, desiredScale);

      matrix.reset();
      // Moving the bitmap's centre to the origin first makes the rotation and scaling below happen
      // around the image centre.
      matrix.postTranslate(-sourceBitmap.getWidth()/2, -sourceBitmap.getHeight()/2);

      try {
        ExifInterface exif = new ExifInterface(sourcePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.postRotate(90);
            // A 90 or 270 degree turn swaps on-screen width and height, so the cover scale is
            // recomputed with the bitmap's height against the view width, and its width against
            // the view height.
            desiredScale = Math.min(3, Math.max(((float)destWidth)/sourceBitmap.getHeight(), ((float)destHeight)/sourceBitmap.getWidth()));
            break;
          case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.postRotate(180);
            break;
          case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.postRotate(270);
            desiredScale = Math.min(3, Math.max(((float)destWidth)/sourceBitmap.getHeight(), ((float)destHeight)/sourceBitmap.getWidth()));
            break;
        }
      } catch (IOException e) {
        AppLog.d(TAG, "Could not get orientation information for: " + sourcePath);
      }

      matrix.postScale(desiredScale, desiredScale);
      // Final step of translate, rotate, scale, translate: the scaled image centre lands on the
      // view centre.
      matrix.postTranslate(destWidth/2, destHeight/2);

      // Same pixel size as the sampled source, so the shared matrix places the filtered result
      // exactly over the original.
      filteredBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

      // Called only when a source bitmap was loaded and filteredBitmap exists to be written into.
      if (listener != null) {
        listener.onBitmapsAllocated();
      }
    }

    // Redraws even when loading failed, so the cleared bitmaps take effect on screen.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Bitmap toDraw = sourceBitmap;

    if (showFiltered) {
      toDraw = filteredBitmap;
    }

    if (toDraw != null) {
      canvas.drawBitmap(toDraw, matrix, paint);
    }
  }

  interface OnBitmapsAllocatedListener {
    void onBitmapsAllocated();
  }
}
