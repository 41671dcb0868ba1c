/*
 * Draws a playback progress track and, when show-on-pause is set, a thumb that grows in over 160
 * ms after pausing and shrinks over 200 ms after playing. Touches are handled only while paused. A
 * press on the thumb keeps the finger's offset within it, and a press elsewhere jumps there. Moves
 * update progress and notify the SeekListener. Progress is clamped to 0..1 and snapped to the ends
 * near them.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.ColorUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.math.Interpolation;

/**
 * A Video seek bar
 */
public class VideoSeekBar extends View {
  private Paint paint;
  private float progress = 0;
  private int thumbSize;
  private float thumbRadius;
  private float thumbInnerRadius;
  private float trackThin;
  private float trackThick;
  private int accentColor;
  private boolean dragging = false;
  private float touchOffset;
  private SeekListener seekListener;
  private PlaybackState state = PlaybackState.PAUSED;
  /**
   * Time of the last animated state change; 0 means the thumb shows its final size at once.
   */
  private long stateChangeTime = 0;
  private boolean showOnPause;

  public interface SeekListener {
    void onProgressChanged(float progress);

    void onSeekStart();

    void onSeekEnd();
  }

  public void setOnSeekBarChangeListener(SeekListener listener) {
    seekListener = listener;
  }

  enum PlaybackState {
    PAUSED, PLAYING
  }

  private void initDimensions(Context context) {
    thumbSize = (int) DensityUtils.dpToPx(context, 48);
    thumbRadius = DensityUtils.dpToPx(context, 18);
    thumbInnerRadius = DensityUtils.dpToPx(context, 6);
    trackThin = DensityUtils.dpToPx(context, 3);
    trackThick = DensityUtils.dpToPx(context, 6);
    accentColor = ColorUtils.getAccentColor(context);
  }

  public VideoSeekBar(Context context) {
    super(context);
    initDimensions(context);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  }

  public void setMovieState(PlaybackState state) {
    setState(state, true);
  }


  public void setState(PlaybackState state, boolean animated) {
    if (this.state != state) {
      this.state = state;
      // A view with no width has not been laid out yet, so there is nothing to animate and the
      // change applies immediately.
      if (!animated || getWidth() <= 0) {
        stateChangeTime = 0;
      } else {
        stateChangeTime = System.currentTimeMillis();
      }
      invalidate();
    }
  }

  public void setShowSliderOnPause(boolean show) {
    showOnPause = show;
  }

  public void setAccentColor(int color) {
    accentColor = color;
    invalidate();
  }

  public void setProgress(float value) {
    setProgressInternal(value, false);
  }

  private void setProgressInternal(float value, boolean fromUser) {
    this.progress = Interpolation.clamp(value, 0, 1);
    // Snaps near-end values so the bar can reach its ends exactly. Example: 0.996 becomes 1, and
    // 0.004 becomes 0.
    if (this.progress >= 0.995) {
      this.progress = 1;
    } else if (this.progress <= 0.005f) {
      this.progress = 0;
    }
    invalidate();
    // Only user drags notify the listener, so setProgress from playback does not echo back as a
    // seek.
    if (fromUser && seekListener != null) {
      seekListener.onProgressChanged(this.progress);
    }
  }

  public float getProgress() {
    return progress;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    long now = System.currentTimeMillis();
    float appearance;
    if (showOnPause) {
      if (state == PlaybackState.PAUSED) {
        final int ANIM_DURATION = 160;
        // Example: 80 ms after pausing, appearance is 0.5. The invalidate call below keeps
        // redrawing until the animation ends.
        int elapsed = stateChangeTime == 0 ? ANIM_DURATION : (int) (now - stateChangeTime);
        if (elapsed < ANIM_DURATION) {
          appearance = Interpolation.interpolate(0, ANIM_DURATION, elapsed, 0, 1);
          invalidate();
        } else {
          appearance = 1;
        }
      } else if (state == PlaybackState.PLAYING) {
        final int ANIM_DURATION = 200;
        int elapsed = stateChangeTime == 0 ? ANIM_DURATION : (int) (now - stateChangeTime);
        if (elapsed < ANIM_DURATION) {
          appearance = Interpolation.interpolate(0, ANIM_DURATION, elapsed, 1, 0);
          invalidate();
        } else {
          appearance = 0;
        }
      } else {
        appearance = 0;
      }
    } else {
      appearance = 0;
    }

    // The thumb's radius grows with appearance and also insets both ends of the track, so the
    // thumb fits at 0 and at 1.
    float radius = 0.5f * thumbSize * appearance;
    float paddingLeft = radius;
    float paddingRight = radius;

    float sliderStart = paddingLeft;
    float sliderEnd = getWidth() - paddingRight;
    float width = sliderEnd - sliderStart;

    float barX = width * this.progress;

    // A thick track is drawn while the thumb is hidden, and a thin one while it shows.
    float barWidth = radius == 0 ? trackThick : trackThin;
    // The track moves from the bottom edge up to the thumb's center as the thumb appears.
    float barY = Interpolation.interpolate(0, 1, appearance, getHeight() - 0.5f * barWidth, getHeight() - 0.5f * thumbSize);
    float barTop = barY - 0.5f * barWidth;

    paint.setColor(0xd0808080);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(sliderStart, barTop, sliderEnd, barTop + barWidth, paint);

    // setColor also resets alpha to opaque, so the accent fill starts fully opaque.
    paint.setColor(accentColor);
    canvas.drawRect(sliderStart, barTop, sliderStart + barX, barTop + barWidth, paint);

    if (appearance > 0) {
      float thumbX = sliderStart + barX;
      // The outer halo is drawn in the accent color, more opaque while dragging. Alpha is then
      // restored for the inner dot.
      if (dragging) {
        paint.setAlpha(0xC0);
      } else {
        paint.setAlpha(0x80);
      }
      canvas.drawCircle(thumbX, barY, thumbRadius * appearance, paint);
      paint.setAlpha(0xFF);
      canvas.drawCircle(thumbX, barY, thumbInnerRadius * appearance, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning false leaves touches during playback unconsumed, so they are not handled here.
    if (state == PlaybackState.PLAYING) {
      return false;
    }
    int action = ev.getActionMasked();
    float evX = ev.getX();

    switch (action) {

      case MotionEvent.ACTION_DOWN:
        // Hit box of the thumb. Example: with width 448, thumbSize 48 and progress 0.5, thumbX is
        // 200, so presses from 200 to 248 grab the thumb.
        float thumbX = Interpolation.interpolate(0, 1, progress, 0, getWidth() - thumbSize);
        if (seekListener != null) {
          seekListener.onSeekStart();
        }
        if (evX >= thumbX && evX <= thumbX + thumbSize) {
          touchOffset = evX - thumbX;
        } else {
          touchOffset = thumbSize / 2;
          // A press off the thumb centers the thumb under the finger, mapping the range from half
          // a thumb to width minus half a thumb onto 0..1.
          float p = Interpolation.interpolate(0 + thumbSize / 2, getWidth() - thumbSize / 2, evX, 0, 1);
          setProgressInternal(p, true);
        }
        dragging = true;
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:

        if (dragging) {
          dragging = false;
          invalidate();
          if (seekListener != null) {
            seekListener.onSeekEnd();
          }
        }

        break;
      case MotionEvent.ACTION_MOVE:
        // Moves without an active drag are still consumed.
        if (!dragging) return true;
        // Subtracting touchOffset gives the thumb's left edge, which is mapped on the same range
        // used by the hit box on press.
        float evOldX = evX - touchOffset;
        float newProgress = Interpolation.interpolate(0, getWidth() - thumbSize, evOldX, 0, 1);
        if (newProgress != progress) {
          float diff = newProgress - progress;
          // Moves smaller than 0.04 are ignored unless they reach an end. Example: from 0.50, a
          // move to 0.52 is dropped, while 0.55 is applied.
          if (MathUtils.abs(diff) >= 0.04f || newProgress == 0 || newProgress == 1) {
            setProgressInternal(newProgress, true);
          }
        }
        invalidate();
        break;
      default:
        break;

    }
    return true;
  }
}
