/*
 * Wraps src as the output; no pixel is read or written.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Leaves the image as it is.
 */
public class NoneFilter implements ImageFilter {
  @Override public FilterOutput apply(Context context, Bitmap src, Bundle extras) throws
      FilterException {
    // The same wrapper several other filters return, so callers get src back either way.
    return FilterOutput.forBitmap(src);
  }
}
