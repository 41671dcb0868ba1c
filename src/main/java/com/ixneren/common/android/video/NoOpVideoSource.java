/*
 * Video source that only records the given load error. It reports ready at once, and its seek,
 * pause, release and draw do nothing. updateFrame returns false.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.media.ImageLoadError;

class NoOpVideoSource extends VideoTextureRenderer {
  NoOpVideoSource(ImageLoadError imageLoadError) {
    setError(imageLoadError);
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void seekTo(int time) {
    // no-op
  }

  @Override
  public void pause() {
    // no-op
  }

  @Override
  public boolean updateFrame() {
    return false;
  }

  @Override
  public void release(boolean callerIsGameThread, boolean isDeleting) {
    // no-op
  }

  @Override
  public void draw(TimelineVideo scene, GlMoviePlayer.DrawState state, int baseTextureLayer) {
    // no-op
  }
}
