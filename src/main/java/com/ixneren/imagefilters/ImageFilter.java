/*
 * Contract every image filter implements: apply takes a bitmap and an optional Bundle of
 * parameters and returns a FilterOutput, a pair of the result bitmap and a Canvas drawing into it.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

public interface ImageFilter {

  String TAG = ImageFilter.class.getSimpleName();

  FilterOutput apply(Context context, Bitmap bitmap, Bundle bundle) throws FilterException;

  class FilterOutput {
    private Canvas canvas;
    private Bitmap bitmap;

    public FilterOutput(Canvas canvas, Bitmap bitmap) {
      this.canvas = canvas;
      this.bitmap = bitmap;
    }

    public Canvas getCanvas() {
      return canvas;
    }

    public Bitmap getBitmap() {
      return bitmap;
    }

    /**
     * The Canvas constructor throws IllegalStateException for an immutable bitmap; this turns that
     * into the checked FilterException that apply declares.
     */
    public static FilterOutput forBitmap(Bitmap dest) throws FilterException {
      Canvas canvas;
      try {
        canvas = new Canvas(dest);
      } catch (IllegalStateException e) {
        throw new FilterException();
      }
      return new FilterOutput(canvas, dest);
    }
  }

}
