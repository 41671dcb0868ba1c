/*
 * Builds an ordered, mutable list of video segments, each pairing a bitmap provider with show and
 * transition durations. Colors and bitmaps are wrapped in providers first. Every provider passes
 * through a by-key table, so clips whose providers share a key reuse the first provider registered
 * under that key.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sequence of clips.
 */
public class ClipSequence {
  private List<VideoSegment> clips = new ArrayList<VideoSegment>();
  /**
   * Maps each provider key to the first provider added with that key; entries are never removed.
   */
  private Map<String, BitmapProvider> providersByKey = new HashMap<String, BitmapProvider>();

  public VideoSegment addColor(int color, int showDurationMs, int transitionMs) {
    return addColorAt(clips.size(), color, showDurationMs, transitionMs);
  }
  
  public VideoSegment addColorAt(int position, int color, int showDurationMs, int transitionMs) {
    return addProviderAt(position, new ResourceBitmapSource(color), showDurationMs, transitionMs);
  }

  public VideoSegment addBitmap(Bitmap bitmap, int showDurationMs, int transitionMs) {
    return addBitmapAt(clips.size(), bitmap, showDurationMs, transitionMs);
  }
  
  public VideoSegment addBitmapAt(int position, Bitmap bitmap, int showDurationMs, int transitionMs) {
    return addProviderAt(position, new BitmapSource(bitmap), showDurationMs, transitionMs);
  }

  public VideoSegment addProvider(BitmapProvider bitmapProvider, int showDurationMs, int transitionMs) {
    return addProviderAt(clips.size(), bitmapProvider, showDurationMs, transitionMs);
  }
  
  public VideoSegment addProviderAt(int position, BitmapProvider bitmapProvider, int showDurationMs, int transitionMs) {
    VideoSegment seg = VideoSegment.of(internProvider(bitmapProvider), showDurationMs, transitionMs);
    clips.add(position, seg);
    return seg;
  }
  
  public List<VideoSegment> getClips() {
    return clips;
  }
  
  /**
   * A later provider with a duplicate key is dropped and the stored instance is returned instead,
   * so its loaded bitmap is shared between clips.
   */
  private BitmapProvider internProvider(BitmapProvider bitmapProvider) {
    BitmapProvider ret = providersByKey.get(bitmapProvider.getKey());
    if (ret == null) {
      providersByKey.put(bitmapProvider.getKey(), bitmapProvider);
      ret = bitmapProvider;
    }
    return ret;
  }
}
