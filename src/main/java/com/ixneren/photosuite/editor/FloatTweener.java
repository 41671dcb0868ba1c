/*
 * Tracks a timed transition of x, y and scale from start values to end values over a fixed
 * duration in milliseconds. The clock starts when the object is built, not when setRange or
 * setScale is called. Values only advance when update() runs, which reads the system time and
 * stores interpolated values for the getters. Once the duration has passed, update() snaps every
 * value to its end and returns true.
 */
package com.ixneren.photosuite.editor;

import com.ixneren.common.math.Interpolation;

public class FloatTweener {
    private long startTime = System.currentTimeMillis();
    private float targetScaleX;
    private float targetScaleY;

    private float startX;
    private float endX;
    private float startY;
    private float endY;
    private float startAlpha;
    private float endAlpha;

    private int duration;

    private float currentX;
    private float currentY;
    private float currentScale;
    private float currentAlpha;
    private long currentTime;

    public FloatTweener(int duration) {
        startX = startY =  endX = endY = 0f;
        targetScaleX = targetScaleY = 1f;
        startAlpha = endAlpha = 0f;
        currentX = currentY = 0;
        currentAlpha = 0f;
        currentScale = 1f;
        startTime = System.currentTimeMillis();
        currentTime = startTime;

        this.duration = duration;

        currentX = startX;
        currentY = startY;
        currentScale = targetScaleX;
    }

    public FloatTweener setScale(float sx, float sy) {
        targetScaleX = sx;
        targetScaleY = sy;
        currentScale = targetScaleX;
        return this;
    }

    public FloatTweener setRange(float sx, float sy, float ex, float ey) {
        startX = sx;
        startY = sy;
        endX = ex;
        endY = ey;
        currentX = sx;
        currentY = sy;
        return this;
    }


    public boolean update() {
        currentTime = System.currentTimeMillis();
        boolean finished = isFinished();
        if (finished) {
            currentX = endX;
            currentY = endY;
            currentScale = targetScaleY;
            currentAlpha = endAlpha;
        } else {
            // Elapsed time since construction is placed in the 0..duration window; with duration
            // 300 and 150 ms elapsed, each value is evaluated at 150 of 300.
            float dt =  currentTime - startTime;

            currentX = Interpolation.interpolate(0, duration, dt, startX, endX);
            currentY = Interpolation.interpolate(0, duration, dt, startY, endY);

            currentScale = Interpolation.interpolate(0, duration, dt, targetScaleX, targetScaleY);
            currentAlpha = Interpolation.interpolate(0, duration, dt, startAlpha, endAlpha);
        }
        return  finished;
    }

    /**
     * Uses the time stored by the last update() call. Before the first update it compares
     * construction time with itself, so it reports finished only when duration is 0 or less.
     */
    public boolean isFinished() {
        return currentTime >= startTime + duration;
    }

    public float getX() {
        return currentX;
    }

    public float getY() {
        return currentY;
    }

    public float getScale() {
        return currentScale;
    }

    public static interface FinishCallback {
        public void onFinished();
    }
}
