/*
 * Draws and moves a circular touch target for an EditorPlugin. A press inside the hit area starts
 * a drag, each move shifts the center with the finger, and release or cancel ends the drag. Every
 * state change calls back into the owning plugin and invalidates the editor, so draw runs again.
 * While a drag is active, draw grows the circle from its rest radius to the shared full radius
 * over a short animation, and it shrinks the circle back when the drag ends. Sizes, paint and
 * colors are static, so all handles share them, and the first handle constructed sets them up.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.ixneren.common.android.ColorUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.math.Point2D;

/**
 * A draggable handle on the screen.
 */
public class DragHandle {

	/**
	 * Length of the grow and shrink animation in draw. While the elapsed time is below this value,
	 * draw keeps invalidating the editor to get another frame.
	 */
	private static final int ANIM_DURATION_MS = 150;
	
	public enum HandleSize {
		NORMAL,
		SMALL
	}

	/**
	 * Pixel sizes shared by every handle. A baseRadius of zero marks them as not yet computed, so
	 * the constructor fills them once, from the first Context it receives.
	 */
	private static int baseRadius = 0;
	private static int normalHitRadius = 0;
	private static int smallHitRadius = 0;
	private static int normalRestRadius = 0;
	private static int smallRestRadius = 0;
	/**
	 * A single Paint is reused by all handles. draw sets its color before each circle, so the
	 * Paint carries no state for any one handle.
	 */
	private static Paint paint;
	private static int tintColor;
	private static int ringColor;
	
	private boolean dragging = false;
	private final EditorPlugin tool;
	private float dragStartX, dragStartY;
	private float centerX, centerY;
	private float hitRadius;
	private float radius;
	private float restRadius;
	private int fillColor;
	private int outlineColor;
	/**
	 * Finger position minus the center at the moment of the press. Keeping it stops the handle
	 * from jumping to put its center under the finger.
	 */
	private float touchOffsetX, touchOffsetY;
	private boolean enabled = true;
	private String label;
	/**
	 * Time the last grow or shrink began, in milliseconds. It is zero when no animation runs.
	 */
	private long animationStartTime = 0;
	private final HandleSize size;
	
	DragHandle(Context context, HandleSize size, EditorPlugin tool, float centerX, float centerY) {
		// The static sizes are computed only once. Later handles reuse them even when they are
		// given a different Context.
		if (baseRadius == 0) {
			baseRadius = (int)DensityUtils.dpToPx(context, 24);
			normalHitRadius = (int)DensityUtils.dpToPx(context, 24);
			smallHitRadius = (int)DensityUtils.dpToPx(context, 20);
			normalRestRadius = (int)DensityUtils.dpToPx(context, 12);
			smallRestRadius = (int)DensityUtils.dpToPx(context, 8);
			
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			
			// The theme color at alpha 192 of 255, which is about 75 percent opaque.
			tintColor = ColorUtils.withAlpha(ColorUtils.getThemeColor(context), 192);
			ringColor = 0x80606060;
		}

		this.size = size;
		this.tool = tool;
		this.centerX = centerX;
		this.centerY = centerY;
		
		// SMALL handles get a transparent outline, so draw never paints the outer ring for them.
		switch (size) {
		case NORMAL:
			this.hitRadius = normalHitRadius;
			this.restRadius = normalRestRadius;
			this.fillColor = tintColor;
			this.outlineColor = ringColor;
			break;
		case SMALL:
			this.hitRadius = smallHitRadius;
			this.restRadius = smallRestRadius;
			this.fillColor = tintColor;
			this.outlineColor = Color.TRANSPARENT;
			break;
		}
		
		// Both sizes use the same full radius. Only the hit radius and the rest radius differ.
		this.radius = baseRadius;
	}
	
	/**
	 * Tests a square of side 2 * hitRadius around the center, not a circle. For example, with
	 * hitRadius 24, a touch 20 px right and 20 px down still counts as a hit.
	 */
	private boolean isWithinHitArea(float x, float y) {
		return MathUtils.abs(x - centerX) <= hitRadius &&
			MathUtils.abs(y - centerY) <= hitRadius;
	}
	
	public void setCenter(Float centerX, float centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
		tool.invalidateEditor();
	}
	
	public void setCenter(Point2D center) {
		setCenter(center.x, center.y);
	}
	
	public DragHandle setLabel(String l) {
		this.label = l;
		return this;
	}
	
	public String getLabel() {
		return label;
	}
	
	public float getCenterX() {
		return centerX;
	}
	
	public float getCenterY() {
		return centerY;
	}
	
	/**
	 * Changing the state clears any drag in progress without calling onHandleDragEnd. Setting the
	 * same value returns early and causes no redraw.
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled) {
			return;
		}
		
		this.enabled = enabled;
		dragging = false;
		tool.invalidateEditor();
	}
	
	public boolean isDragging() {
		return dragging;
	}
	
	/** Returns whether the event has been handled. */
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled handle rejects every event, so the plugin's dispatch moves on to the next
		// handle.
		if (!enabled) {
			return false;
		}
		
		final int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		
		// A press outside the hit area falls through and returns false, which lets other handles
		// or the plugin take the event.
		if (action == MotionEvent.ACTION_DOWN) {
			if (isWithinHitArea(x, y)) {
				dragging = true;
				dragStartX = centerX;
				dragStartY = centerY;
				touchOffsetX = x - centerX;
				touchOffsetY = y - centerY;
				
				animationStartTime = System.currentTimeMillis();
				tool.invalidateEditor();
				
				tool.onHandleDragStart(this);
				
				return true;
			}
		} else if (dragging) {
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// The previous center is captured before the update. This lets the plugin see the
				// step just moved as well as the total distance from the drag start.
				final float prevCenterX = centerX;
				final float prevCenterY = centerY;
				// Example: a press at (110, 100) with the center at (100, 100) gives an offset of
				// (10, 0). A move to (150, 120) then puts the center at (140, 120).
				centerX = x - touchOffsetX;
				centerY = y - touchOffsetY;
				tool.onHandleDragged(this, dragStartX, dragStartY, prevCenterX, prevCenterY);
				tool.invalidateEditor();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				tool.onHandleDragEnd(this);
				
				// Restarting the clock makes draw animate the circle back down to its rest radius.
				animationStartTime = System.currentTimeMillis();
				tool.invalidateEditor();
				break;
			}
			return true;
		}
		
		return false;
	}
	
	void draw(Canvas canvas) {
		if (!enabled) {
			return;
		}
		
		// When no animation is running, the circle is full size during a drag and rest size
		// otherwise.
		float curRadius = dragging ? radius : restRadius;
		
		if (animationStartTime > 0) {
			int duration = (int)(System.currentTimeMillis() - animationStartTime);
			if (duration < ANIM_DURATION_MS) {
				if (dragging) {
					// Grows from restRadius to radius as the elapsed time runs from 0 to
					// ANIM_DURATION_MS.
					curRadius = Interpolation.interpolate(0, ANIM_DURATION_MS, duration, restRadius, radius);
				} else {
					// Shrinks from radius back to curRadius, which equals restRadius on this
					// branch.
					curRadius = Interpolation.interpolate(0, ANIM_DURATION_MS, duration, radius, curRadius);
				}
				
				// Requests another frame so the animation keeps going. Once the duration has
				// passed, the clock is reset to zero instead.
				tool.invalidateEditor();
			} else {
				animationStartTime = 0;
			}
		}
		
		// the outer ring is drawn while the handle is smaller than its full radius
		if (curRadius < radius && outlineColor != Color.TRANSPARENT) {
			// The ring is painted at the full radius behind the fill, so it shows around the
			// smaller circle.
			paint.setColor(outlineColor);
			canvas.drawCircle(centerX, centerY, radius, paint);
		}
		
		paint.setColor(fillColor);
		canvas.drawCircle(centerX, centerY, curRadius, paint);
	}

}
