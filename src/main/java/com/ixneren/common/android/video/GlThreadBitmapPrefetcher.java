package com.ixneren.common.android.video;

import android.content.Context;

import com.ixneren.common.android.AppLog;

import java.util.Map;

/**
 * An async prefetch task that inserts textures into the cache.
 */
class GlThreadBitmapPrefetcher extends PrefetchTask {

  private static final String TAG = GlThreadBitmapPrefetcher.class.getSimpleName();

  private Context context;
  private BitmapProvider provider;
  private float scale;
  private Map<String, GlThreadBitmapPrefetcher> prefetchers;
  private GlMoviePlayer.TextureSlot callback;
  private int width;
  private int height;


  /**
   * Boxed so that null means renderPrefetch has not started.
   */
  private Long startTimeMs = null;

  /**
   * Create a prefetcher for a bitmap that will be loaded, then used as a texture with this scale level.
   *
   * @param masterEglContextHolder the EGL context holder passed to the prefetch task
   * @param context the context that can be used to load resources
   * @param provider the provider to load from
   * @param scale scale applied to the width and height, capped at 2
   * @param width the width to draw the bitmap at
   * @param height the height to draw the bitmap at
   * @param callback callback that the prefetcher uses to insert into the cache
   * @param prefetchers working map of currently active prefetches. Will be updated.
   */
  GlThreadBitmapPrefetcher(EglContextHolder masterEglContextHolder,
                                 Context context,
                                 BitmapProvider provider,
                                 float scale,
                                 int width,
                                 int height,
                                 GlMoviePlayer.TextureSlot callback,
                                 Map<String, GlThreadBitmapPrefetcher> prefetchers) {
    super(masterEglContextHolder);
    this.context = context;
    this.provider = provider;
    this.scale = scale;
    this.width = width;
    this.height = height;
    this.callback = callback;
    this.prefetchers = prefetchers;
    // The prefetcher registers itself under the provider key as soon as it is built, replacing any
    // earlier entry for that key.
    this.prefetchers.put(provider.getKey(), this);
  }

  /**
   * This returns the start time, or null before rendering begins.
   */
  public Long runEglSetup() {
    return startTimeMs;
  }

  @Override
  protected void renderPrefetch() {
    startTimeMs = System.currentTimeMillis();

    // The scale is capped at 2 before sizing.
    scale = Math.min(scale, 2f);

    // For example, scale 1.5 on width 1000 gives 1500 px.
    int bitmapWidth = (int) (scale * width);
    int bitmapHeight = (int) (scale * height);

    // Each side is capped on its own, so the aspect ratio can change. 1600x900 at scale 2 becomes
    // 3200x1800, then 2048x1800.
    bitmapWidth = Math.min(2048, bitmapWidth);
    bitmapHeight = Math.min(2048, bitmapHeight);

    LayerGlRenderer.loadTexture(context, callback, provider, bitmapWidth, bitmapHeight);

    AppLog.debug(TAG, "Prefetched texture for: " + provider.getKey() + " bitmap Width: " + bitmapWidth);

    // The entry is removed only after loadTexture returns, so it stays listed for the whole load.
    prefetchers.remove(provider.getKey());
  }

  @Override
  protected void onSetupFailed() {
    // The entry is removed here as well, so the map does not list work that will never run.
    prefetchers.remove(provider.getKey());
  }

  @Override
  public String toString() {
    return "GLThreadBitmapPrefetcher for " + provider.getKey();
  }
}
