/*
 * Holds a process-wide singleton that exposes an enabled flag. Before returning the static
 * instance, getInstance asserts through AppLog that it has already been set.
 */
package com.ixneren.common.android.video;

import android.annotation.TargetApi;
import android.os.Build;

import com.ixneren.common.android.AppLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoDecoderSupport {
  private static final String TAG = VideoDecoderSupport.class.getSimpleName();

  private static VideoDecoderSupport instance = null;

  public static VideoDecoderSupport getInstance() {
    AppLog.assertTrue(instance != null, "Must call init before getInstance");
    return instance;
  }

  private boolean enabled;

  public boolean isEnabled() {
    return enabled;
  }
}
