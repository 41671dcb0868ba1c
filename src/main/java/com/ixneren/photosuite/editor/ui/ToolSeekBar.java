/*
 * A custom View that draws a seek bar with a track, a filled progress line, a round thumb and a
 * halo that grows while pressed, and turns touches into a progress value from 0 to max.
 * onSizeChanged picks the orientation and the track's pixel ends, which onDraw and
 * getCurrentProgress use to map between progress and position. onTouchEvent jumps to the nearest
 * step on a tap far from the thumb and follows the finger on drags. It can pull values near the
 * centre to max / 2, and it reports changes and touch start and end through SeekListener.
 */
package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.math.Interpolation;

public class ToolSeekBar extends View {
	
	public interface SeekListener {
		public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser);
		public void onTouchStart(ToolSeekBar seekBar);
		public void onTouchEnd(ToolSeekBar seekBar);
	}
	
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

	private int accentColor = 0xFFFFFFFF;
	
	private boolean horizontal;
	
	/**
	 * When set, a centre tick is drawn and touches near the track centre snap progress to max / 2.
	 */
	private boolean stickyCenter = false;
	
	/**
	 * Pixel positions of progress 0 and max; for a vertical bar the start is the bottom, so
	 * progress grows upward.
	 */
	private int trackStart;
	private int trackEnd;
	private int trackPadding;
	/**
	 * Pixel distance from the track centre within which sticky-centre snapping applies.
	 */
	private int snapDistance;
	private int thumbRadius;
			
	private SeekListener changeListener;
	
	private int progress;
	private int max = 100;
	
	private Paint trackPaint = new Paint();
	private Paint progressPaint = new Paint();
	private Paint tickPaint = new Paint();
	private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Time the halo animation began, or 0 when none runs; onDraw clears it after 150 ms.
	 */
	private long touchAnimationStart;
	/**
	 * Last touch position acted on; moves under one pixel along the track axis do not update it.
	 */
	private float touchX, touchY;
	private boolean pressed = false;
	
	public ToolSeekBar(Context context) {
		super(context);
		initialize(context);
	}
	
	public ToolSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ToolSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	
	private void initialize(Context context) {
		snapDistance = (int) DensityUtils.dpToPx(context, 24);
		thumbRadius = (int) DensityUtils.dpToPx(context, 8);
		trackPadding = (int) DensityUtils.dpToPx(context, 16);
		
		trackPaint.setColor(0x60000000);
		trackPaint.setStrokeWidth(DensityUtils.dpToPx(context, 1));
		
		progressPaint.setColor(accentColor);
		progressPaint.setStrokeWidth(DensityUtils.dpToPx(context, 3));
		
		tickPaint.setColor(accentColor);
		tickPaint.setStrokeWidth(DensityUtils.dpToPx(context,1.5f));
		
		thumbPaint.setColor(accentColor);
		thumbPaint.setStyle(Style.FILL);
		
		haloPaint.setColor(0x30000000);
		haloPaint.setStyle(Style.FILL);
	}
	
	public void setStickyCenter(boolean stickyCenter) {
		this.stickyCenter = stickyCenter;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Clamps to 0..max and notifies with fromUser false, even if the value did not change.
	 */
	public void setProgress(int progress) {		
		this.progress = Interpolation.clamp(progress, 0, max);
		invalidate();
		
		if (changeListener != null) {
			changeListener.onProgressChanged(this, this.progress, false);
		}
	}
	
	/**
	 * Re-clamps the current progress but, unlike setProgress, does not notify the listener.
	 */
	public void setMax(int max) {
		this.max = max;
		this.progress = Interpolation.clamp(this.progress, 0, max);
		invalidate();
	}
	
	public void setOnSeekBarChangeListener(SeekListener changeListener) {
		this.changeListener = changeListener;
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A square view counts as horizontal.
		horizontal = w >= h;
		if (horizontal) {
			trackStart = trackPadding;
			trackEnd = w - trackPadding;
		} else {
			trackEnd = trackPadding;
			trackStart = h - trackPadding;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = getWidth();
		int h = getHeight();
		int center = 0;
		if (horizontal) {
			center = h / 2;
		} else {
			center = w / 2;
		}
		if (horizontal) {
			canvas.drawLine(trackStart, center, trackEnd, center, trackPaint);
		}
		
		if (stickyCenter && horizontal) {
			float tickHeight = thumbRadius;
			// Integer division, so with max 101 the midpoint is 50; the tick grows to 1.5 times
			// the thumb radius only at exactly that value.
			int midPoint = max / 2;
			if (progress == midPoint) {
				tickHeight = (float) (tickHeight * 1.5);
			}
			canvas.drawLine(w / 2, center - tickHeight, w / 2, center + tickHeight, tickPaint);
		}
		
		// Linear map of progress onto the track: with the track at 16..316 and max 100, progress
		// 50 gives x 166.
		float thumbX = Interpolation.interpolate(0, max, progress, trackStart, trackEnd);
		
		int animationAge = 0;
		// Under 150 ms the view keeps invalidating itself to animate; once expired, age resets to
		// 0 and the halo takes its resting size.
		if (touchAnimationStart > 0) {
			animationAge = (int)(System.currentTimeMillis() - touchAnimationStart);
			if (animationAge >= 150) {
				touchAnimationStart = 0;
				animationAge = 0;
			} else {
				invalidate();
			}
		}
		
		float haloRadius = -1;
		if (animationAge > 0) {
			if (pressed) {
				// A pressed halo grows from the thumb radius to trackPadding over 150 ms and a
				// released one shrinks back; a radius not above the thumb's is not drawn.
				haloRadius = Interpolation.interpolate(0, 150, animationAge, thumbRadius, trackPadding);
			} else {
				haloRadius = Interpolation.interpolate(0, 150, animationAge, trackPadding, thumbRadius);
			}
		} else {
			if (pressed) {
				haloRadius = trackPadding;
			} else {
				haloRadius = -1; 
			}
		}
		
		if (haloRadius > thumbRadius && horizontal) {
			canvas.drawCircle(thumbX, center, haloRadius, haloPaint);
		}
		
		if (progress > 0 && horizontal) {
			canvas.drawLine(trackStart, center, thumbX, center, progressPaint);
		}
		if (horizontal) {
			canvas.drawCircle(thumbX, center, thumbRadius, thumbPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		boolean handled = true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchX = ev.getX();
			touchY = ev.getY();
			pressed = true;
			touchAnimationStart = System.currentTimeMillis();
			invalidate();
			
			if (changeListener != null) {
				changeListener.onTouchStart(this);
			}
			
			int newProgress = getCurrentProgress();
			
			float progressDeltaPixels = -1;
			// Pixel gap between current and tapped progress: max 100, width 400, progress 20 and a
			// tap at 60 give 160 px.
			progressDeltaPixels = (float)Math.abs(progress - newProgress) / (float)max * getWidth();
			// Step size is 5% of max, and at least 1. With max 100 the step is 5, so a tap landing
			// on 43 rounds to 45.
			int tickDeltaMax = Math.max(1, max / 20);
			if (newProgress != progress) {
				// A tap away from the thumb jumps to the nearest 5% step.
				if (progressDeltaPixels > trackPadding) {
					int steppedProgress = Interpolation.clamp(tickDeltaMax * Math.round((float)newProgress / (float)tickDeltaMax), 0, max);
					int midPoint = max / 2;
					// Sticky centre overrides the step when the tap lands within snapDistance of
					// the track centre.
					if (stickyCenter) {
						int center = (trackEnd + trackStart) / 2;
						float coord = horizontal ? touchX : touchY;
						float touchedCenterDistanceInPixels = Math.abs(coord - center);
						if (touchedCenterDistanceInPixels < snapDistance) {
							steppedProgress = midPoint;
						}
					}
					progress = steppedProgress;
					invalidate();
					
					if (changeListener != null) {
						changeListener.onProgressChanged(this, steppedProgress, true);
					}
				}
			}
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Compared with the last acted-on coordinate, so sub-pixel moves are dropped without
			// updating it and slow drags still add up.
			float currentCoord = horizontal ? touchX : touchY;
			float movedDistance = Math.abs((horizontal ? ev.getX() : ev.getY()) - currentCoord);
			if (movedDistance < 1) {
				return true;
			}
			
			touchX = ev.getX();
			touchY = ev.getY();
			
			int newProgress2 = -1;
	
			if (stickyCenter) {
				int center = (trackEnd + trackStart) / 2;
				float coord = horizontal ? touchX : touchY;
				float touchedCenterDistanceInPixel = Math.abs(coord - center);

				boolean shouldSnap = false;
				// Snaps only while the finger moves away from the centre yet stays within
				// snapDistance, and only if progress is already within 5% of max of the midpoint.
				// With max 100 that is 45..55, so the value holds at 50 until the finger leaves
				// the zone.
				if (touchedCenterDistanceInPixel < snapDistance &&
						touchedCenterDistanceInPixel > Math.abs(currentCoord - center)) {
					int midPoint = max / 2;
					float midPointRange = max * 0.05f;

					if (Math.abs(progress - midPoint) <= midPointRange) {
						shouldSnap = true;
					}
				}

				if (shouldSnap) {
					newProgress2 = max / 2;
				} else {
					newProgress2 = getCurrentProgress();
				}
			}
			if (newProgress2 == -1) {
				newProgress2 = getCurrentProgress();
			}
			
			// The listener is called only when the value actually changes.
			if (newProgress2 != progress) {
				progress = newProgress2;  
				invalidate();
				
				if (changeListener != null) {
					changeListener.onProgressChanged(this, newProgress2, true);
				}
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			pressed = false;
			// Restarts the halo animation, now in the shrinking direction.
			touchAnimationStart = System.currentTimeMillis();
			invalidate();
			if (changeListener != null) {
				changeListener.onTouchEnd(this);
			}
		
			break;
		default:
			// Other actions, such as extra pointers going down, are reported as not handled.
			handled = false;
			break;
		}
		
		return handled;
	}

	/**
	 * Maps the last touch coordinate on the track axis to progress, truncating and clamping, so
	 * touches beyond either end give 0 or max. With the track at 16..316 and max 100, x 100 gives
	 * 28.
	 */
	private int getCurrentProgress() {
		float currentPixelX = horizontal ? touchX : touchY;
		int newProgress = (int)Interpolation.interpolate(trackStart, trackEnd, currentPixelX, 0, max);
		newProgress = Interpolation.clamp(newProgress, 0, max);
		return newProgress;
	}
	
	
	public float getTouchX() {
		return touchX;
	}
	
	public float getTouchY() {
		return touchY;
	}
}
