/*
 * Abstract source of one bitmap: subclasses load it at a requested size, keep it until release,
 * and report a string key and an aspect ratio. The last load failure stays in an error field that
 * callers read through getError.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.media.ImageLoadError;

public abstract class BitmapProvider {
  private ImageLoadError error = null;

  public ImageLoadError getError() {
    return error;
  }

  protected void setError(ImageLoadError newError) {
    error = newError;
  }

  protected void clearError() {
    error = null;
  }

  public abstract Bitmap loadBitmap(Context context, int size, int maxSize);

  public abstract String getKey();

  public abstract void release(Context c);

  /**
   * @return The aspect ratio of images from this provider (width/height)
   */
  public abstract float getAspectRatio(Context c);

  public abstract Bitmap getBitmap();

  public abstract boolean isLoaded();
}
