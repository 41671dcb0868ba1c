/*
 * A timed effect span tied to a BitmapProvider. The constructor takes start and end times, and
 * of() takes a start time and a duration.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.AppLog;

/**
 * Represents the part of the playback when a certain video plays.
 */
public class VideoSegment extends VideoEffects {

  private boolean valid = false;
  private BitmapProvider provider;

  protected VideoSegment(BitmapProvider provider, int startTimeMs, int endTimeMs) {
    super(startTimeMs, endTimeMs);
    AppLog.assertTrue(provider != null, "Must supply provider");
    this.provider = provider;
  }

  /**
   * Example: of(p, 1000, 500) spans 1000 to 1500 ms.
   */
  public static VideoSegment of(BitmapProvider provider, int startTimeMs, int visibleDurationMs) {
    return new VideoSegment(provider, startTimeMs, startTimeMs + visibleDurationMs);
  }

  public BitmapProvider getProvider() {
    return provider;
  }

  public boolean isValid() {
    return valid;
  }

}
