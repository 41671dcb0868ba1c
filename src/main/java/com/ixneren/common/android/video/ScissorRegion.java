/*
 * Sets the GL scissor rectangle for a point in time from the animated scale and position of the
 * base effect. When disabled, it covers the full texture; when the effect is inactive at that
 * time, glScissor is not called and the previous rectangle stays.
 */
package com.ixneren.common.android.video;

import android.opengl.GLES20;

import com.ixneren.common.math.Interpolation;

/**
 * Represents a scissor test
 */
public class ScissorRegion extends VideoEffects {
  private float[] offset = new float[2];
  private boolean disabled;

  void applyScissor(int textureWidth, int textureHeight, int timeMs) {
    if (disabled) {
      GLES20.glScissor(0, 0, textureWidth, textureHeight);
    } else if (isActiveAt(timeMs)) {
      float relTime = progressAt((long) timeMs);
      float scaleX = scaleXAt(relTime);
      float scaleY = scaleYAt(relTime);
      float scale = scaleX * scaleY;
      writePosition(relTime, offset);

      float relScreenHeight = (float) textureHeight / textureWidth;
      int scissorWidth = Math.round(textureWidth * scaleX);
      float relScreenWidth = (float) textureWidth / textureHeight;
      int scissorHeight = Math.round(textureWidth / relScreenWidth * scale);

      // Offsets use GL-style units. Example: with width 1000, height 500 and offset 0, centerX is
      // 500 and the y range is ±0.5.
      int centerX = (int) Interpolation.interpolate(-1, 1, offset[0], 0, textureWidth);
      int centerY = (int) Interpolation.interpolate(-relScreenHeight, relScreenHeight, offset[1], 0, textureHeight);

      int scissorX = centerX - scissorWidth / 2;
      // A rectangle that runs past the left edge is trimmed. Example: centerX 100 and width 400
      // give X -100, so the result is width 300 at X 0.
      if (scissorX < 0) {
        scissorWidth += scissorX;
        scissorX = 0;
      }
      scissorX = Math.max(0, scissorX);
      int scissorY = centerY - scissorHeight / 2;
      if (scissorY < 0) {
        scissorHeight += scissorY;
        scissorY = 0;
      }
      GLES20.glScissor(scissorX, scissorY, scissorWidth, scissorHeight);
    }
  }

  protected ScissorRegion() {
    super(0, 0);
  }
}
