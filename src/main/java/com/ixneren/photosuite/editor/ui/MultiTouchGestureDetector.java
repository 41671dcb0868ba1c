/*
 * Turns a stream of Android touch events into pan and scale/rotate callbacks on a Listener,
 * following up to two pointers by id. onTouchEvent tracks pointer downs and ups. While only one
 * finger has touched, it first offers events to the listener's onInterceptTouch, and it hands
 * moves to updateGesture. updateGesture compares current positions with the stored previous ones
 * and moves between idle, one-pointer pan, two-pointer pan and scale. finishGesture closes the
 * active gesture with its end callback before a new state begins, and previous positions advance
 * only on accepted moves, so small motions add up until a slop is crossed.
 */
package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.view.MotionEvent;

import com.ixneren.common.math.Geometry;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.math.Interpolation;

public class MultiTouchGestureDetector {
	private Listener listener;
	
	/**
	 * Primary pointer position at the last accepted move; deltas, spans and angles are measured
	 * from these, not from the previous event.
	 */
	private float prevX, prevY;
	private float prevSecondX, prevSecondY;

	/**
	 * Span stored on entering a two-pointer pan or scale; only the two-pointer pan state compares
	 * against it to decide when to switch to scale.
	 */
	private float previousSpan;
	/**
	 * Pixel thresholds, scaled by screen density in the constructor.
	 */
	private float dragSlop;
	private float spanSlop;
	/**
	 * Degrees, compared with getRotationDelta, which returns 0 when rotation is disabled, so this
	 * threshold then never triggers.
	 */
	private float angleSlop = 2;
		
	// 0: none, 1: single pointer pan, 2: two pointer pan, 3: scale / rotate
	private int gestureState = 0;
	/**
	 * -1 means the slot is empty; updateGesture does nothing while the primary id is negative.
	 */
	private int primaryPointerId = -1;
	private int secondaryPointerId = -1;
	
	/**
	 * Latest positions read by updateGesture, kept as fields so getRotationDelta and the synthetic
	 * cancel event can use them.
	 */
	private float currentX, currentY;
	private float secondX, secondY;
	
	/**
	 * True until a second finger lands in the current touch sequence; while true, single-finger
	 * events reach onInterceptTouch.
	 */
	private boolean singleTouch = true;
	
	private boolean rotationEnabled = false;
	
	public void setRotationEnabled(boolean rotationEnabled) {
		this.rotationEnabled = rotationEnabled;
	}

	public MultiTouchGestureDetector(Context context, Listener listener) {
		this.listener = listener;

		float scale = context.getResources().getDisplayMetrics().density;

		// At density 2.0 this gives 24 px of drag slop and 48 px of span slop.
		dragSlop = 12 * scale;
		spanSlop = 24 * scale;
	}
	
	/**
	 * Down, up, cancel, move and both pointer actions all return true; any other action returns
	 * false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouchConsumed = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// On ACTION_DOWN the index bits are 0, so this is the first pointer's id.
				primaryPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				secondaryPointerId = -1;
				
				int primaryPointerIndex = event.findPointerIndex(primaryPointerId);
				if (primaryPointerIndex > -1) {
					prevX = event.getX(primaryPointerIndex);
					prevY = event.getY(primaryPointerIndex);
				}
				singleTouch = true;
				listener.onInterceptTouch(this, event);
				isTouchConsumed = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The end callback goes out before the listener sees the up, and the listener sees
				// it only if no second finger touched during this sequence.
				finishGesture();
				if (singleTouch) {
					listener.onInterceptTouch(this, event);
				}
				singleTouch = true;
				isTouchConsumed = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// A single finger's move may be claimed by the listener returning true; once a
				// second finger has landed, the listener is skipped and the move drives the
				// gesture.
				if (!singleTouch || secondaryPointerId != -1 || !listener.onInterceptTouch(this, event)) {
					updateGesture(event);	
				}
				isTouchConsumed = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the first extra finger becomes secondary; a third finger is ignored while a
				// secondary is held.
				if (secondaryPointerId < 0) {					
					finishGesture();
					
					// A synthetic cancel at the last primary position stops whatever the listener
					// began with one finger before two-finger handling starts.
					MotionEvent cancelEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_CANCEL, currentX, currentY, 0);
					listener.onInterceptTouch(this, cancelEvent);
					cancelEvent.recycle();
					singleTouch = false;
					
					secondaryPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					
					int secondPointerIndex = event.findPointerIndex(secondaryPointerId);
					if (secondPointerIndex > -1) {
						prevSecondX = event.getX(secondPointerIndex);
						prevSecondY = event.getY(secondPointerIndex);
					}
					// Stores the new pointer's position; from idle it starts pan or scale only if
					// the offsets already exceed the slops.
					updateGesture(event);
				}
				isTouchConsumed = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				
				int pointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				
				if (pointerId == secondaryPointerId) {
					secondaryPointerId = -1;
					isTouchConsumed = true;
				} else if (pointerId == primaryPointerId) {
					// The secondary is promoted and inherits its previous position so the
					// remaining finger keeps a continuous baseline.
					primaryPointerId = secondaryPointerId;
					prevX = prevSecondX;
					prevY = prevSecondY;
					secondaryPointerId = -1;
					isTouchConsumed = true;
				}
				// After ending the gesture the remaining pointer's position is re-read, so the
				// next move starts from a zero delta instead of jumping.
				if (isTouchConsumed) {
					finishGesture();
				
					int primaryIndex = event.findPointerIndex(primaryPointerId);
					if (primaryIndex > -1) {
						prevX = event.getX(primaryIndex);
						prevY = event.getY(primaryIndex);
					}
					
					updateGesture(event);	
				}
				// Set again so a pointer up for an untracked finger is still reported as consumed.
				isTouchConsumed = true;
				break;
		}

		return isTouchConsumed;
	}
	
	/**
	 * States 1 and 2 both end with onPanEnd and state 3 with onScaleEnd; state 0 sends nothing, so
	 * a second call in a row sends nothing.
	 */
	private void finishGesture() {
		if (gestureState == 1) {
			listener.onPanEnd(this);
		} else if (gestureState == 2) {
			listener.onPanEnd(this);
		} else if (gestureState == 3) {
			listener.onScaleEnd(this);
		}
		
		gestureState = 0;
	}
	
	private void updateGesture(MotionEvent event) {
		if (primaryPointerId < 0) {
			return;
		}
		
		boolean isValidMove = false;

		// With one pointer the event's default coordinates are used; with more, the id is looked
		// up because indices shift as fingers lift.
		if (event.getPointerCount() <= 1) {
			currentX = event.getX();
			currentY = event.getY();
		} else {
			int primaryPointerIndex = event.findPointerIndex(primaryPointerId);
			if (primaryPointerIndex > -1) {
				currentX = event.getX(primaryPointerIndex);
				currentY = event.getY(primaryPointerIndex);
			}
		}
		
		// If the secondary is missing from this event, secondX and secondY keep their last values.
		if (secondaryPointerId >= 0) {
			int secondPointerIndex = event.findPointerIndex(secondaryPointerId);
			if (secondPointerIndex > -1) {
				secondX = event.getX(secondPointerIndex);
				secondY = event.getY(secondPointerIndex);
			}
		}

		float deltaX = currentX - prevX;
		float deltaY = currentY - prevY;
		
		if (gestureState == 1) {
			listener.onPan(this, deltaX, deltaY);
			isValidMove = true;
		} else if (gestureState == 2) {
			listener.onPan(this, deltaX, deltaY);
			
			float span = Geometry.distance(currentX, currentY, secondX, secondY);
			float rotation = getRotationDelta();
			isValidMove = true;
					
			// Span is measured against previousSpan from when the pan began, so a slow pinch that
			// adds up past spanSlop switches to scale. The pan delta for this move is still sent
			// before the switch.
			if (MathUtils.abs(span - previousSpan) > spanSlop || MathUtils.abs(rotation) > angleSlop) {
				finishGesture();
				gestureState = 3;
				listener.onScaleStart(this);
				previousSpan = span;
			}
		} else if (gestureState == 3) {
			float prevSpan = Geometry.distance(prevX, prevY, prevSecondX, prevSecondY);
			float span = Geometry.distance(currentX, currentY, secondX, secondY);
	        // Ratio of the current span to the span at the last accepted move; fingers 200 px
	        // apart moving to 210 px give 1.05.
	        float scaleFactor = span / prevSpan;			
			float rotationDelta = getRotationDelta();
	        
	        // A factor strictly inside 0.995..1.015 with rotation strictly inside -1..1 degrees
	        // counts as no change, and the baseline is not advanced. With fingers 200 px apart,
	        // 202 px gives 1.01 and no callback, while 203 px gives 1.015 and scales.
	        if (!(scaleFactor <= 0.995f) && !(scaleFactor >= 1.015f) && !(rotationDelta <= -1) && !(rotationDelta >= 1)) {
	        	// If dragged, turn to pan.
	        	if (MathUtils.abs(deltaX) >= dragSlop || MathUtils.abs(deltaY) >= dragSlop) {
	        		// Switches back to pan only if span changed by less than dragSlop and rotation
	        		// by less than angleSlop, meaning both fingers moved together.
	        		if (MathUtils.abs(span - prevSpan) < dragSlop && MathUtils.abs(rotationDelta) < angleSlop) {
	        			finishGesture();
	        			gestureState = 2;
	        			listener.onPanStart(this, currentX, currentY);
	        			previousSpan = span;
	        			isValidMove = true;
	        		}
	        	}
	        } else {
	        	isValidMove = true;
	        	float focusX = (currentX + secondX) / 2f;
	        	float focusY = (currentY + secondY) / 2f;
	        	listener.onScale(this, scaleFactor, focusX, focusY, rotationDelta);
	        }
	        
		} else {
			// Idle with one finger: moving dragSlop on either axis starts a pan, and the first
			// onPan delta is measured from this position on the next move.
			if (secondaryPointerId < 0) {
				if (MathUtils.abs(deltaX) >= dragSlop || MathUtils.abs(deltaY) >= dragSlop) {
					gestureState = 1;
		    		listener.onPanStart(this, currentX, currentY);
		    		isValidMove = true;
		    	}
			} else {
				
				// Idle with two fingers: span and rotation are tested before drag, so a pinch wins
				// when both thresholds are crossed in one move.
				float fromSpan = Geometry.distance(prevX, prevY, prevSecondX, prevSecondY);
				float toSpan = Geometry.distance(currentX, currentY, secondX, secondY);
				float rotationDelta = getRotationDelta();
				
				if (MathUtils.abs(toSpan - fromSpan) > spanSlop || MathUtils.abs(rotationDelta) > angleSlop) {
					gestureState = 3;
					listener.onScaleStart(this);
					previousSpan = toSpan;
					isValidMove = true;
				} else if (MathUtils.abs(deltaX) >= dragSlop || MathUtils.abs(deltaY) >= dragSlop) {
					if (MathUtils.abs(toSpan - fromSpan) < dragSlop && MathUtils.abs(rotationDelta) < angleSlop) {
						gestureState = 2;
			    		listener.onPanStart(this, currentX, currentY);
			    		previousSpan = toSpan;
			    		isValidMove = true;
			    	}
				}
			}
		}
		
		// Rejected moves leave the baseline in place, so deltas keep growing from the last
		// accepted positions.
		if (isValidMove) {
			prevX = currentX;
			prevY = currentY;
			prevSecondX = secondX;
			prevSecondY = secondY;
		}
	}

	/**
	 * Change in the angle of the primary-to-secondary line since the last accepted move, as
	 * previous minus current, converted to degrees and folded into (-180, 180]. A difference of
	 * 350 becomes -10, and -190 becomes 170.
	 */
	private float getRotationDelta() {
		float rotationDelta = 0;
		if (rotationEnabled) {
			float prevAngle = Geometry.angle(prevX, prevY, prevSecondX, prevSecondY);
			float currentAngle = Geometry.angle(currentX, currentY, secondX, secondY);
			
			rotationDelta = prevAngle - currentAngle;
			
			rotationDelta = MathUtils.toDegrees(rotationDelta) % 360;
		
			if (rotationDelta <= -180) {
				rotationDelta += 360;
			} else if (rotationDelta > 180) {
				rotationDelta -= 360;
			}
		}
		
		return rotationDelta;
	}

	/**
	 * With lastRotation 0 the delta passes through unchanged. Otherwise the total rotation is
	 * wrapped into [0, 360). Within 5 degrees of a right angle it sticks to that angle, and the
	 * rest of each quadrant is stretched linearly to fill it. For example, 20 maps from 5..85 onto
	 * 0..90, giving 16.875. The result is a snapped total angle.
	 */
	public static float snapAngle(float deltaAngle, float lastRotation) {
		if (lastRotation == 0) {
			return deltaAngle;
		}
		
		// Java's % keeps the dividend's sign, so -30 stays -30 here and becomes 330 below.
		float degreeAngle = (lastRotation + deltaAngle) % 360;
		if (degreeAngle < 0) {
			degreeAngle = degreeAngle + 360;
		}
		float snapAngle = 0;
		if (degreeAngle <= 5) {
			snapAngle = 0;
		} else if (degreeAngle <= 90 - 5) {
			snapAngle = Interpolation.interpolate(5, 90 - 5, degreeAngle, 0, 90);
		} else if (degreeAngle <= 90 + 5) {
			snapAngle = 90;
		} else if (degreeAngle <= 180 - 5) {
			snapAngle = Interpolation.interpolate(90 + 5, 180 - 5, degreeAngle, 90, 180);
		} else if (degreeAngle <= 180 + 5) {
			snapAngle = 180;
		} else if (degreeAngle <= 270 - 5) {
			snapAngle = Interpolation.interpolate(180 + 5, 270 - 5, degreeAngle, 180, 270);
		} else if (degreeAngle <= 270 + 5) {
			snapAngle = 270;
		} else if (degreeAngle <= 360 - 5) {
			snapAngle = Interpolation.interpolate(270 + 5, 360 - 5, degreeAngle, 270, 360); 
		} else {
			snapAngle = 0;
		}
		
		deltaAngle = snapAngle;
		return deltaAngle;
	}

	/**
	 * The boolean from onInterceptTouch counts only for single-finger moves; for down, up and
	 * cancel it is ignored.
	 */
	public interface Listener {
		public boolean onInterceptTouch(MultiTouchGestureDetector self, MotionEvent event);
		public void onPanStart(MultiTouchGestureDetector self, float x, float y);
		public void onPan(MultiTouchGestureDetector self, float dx, float dy);
		public void onScale(MultiTouchGestureDetector self, float dscale, float focusX, float focusY, float dangle);
		public void onScaleStart(MultiTouchGestureDetector self);
		public void onScaleEnd(MultiTouchGestureDetector self);
		public void onPanEnd(MultiTouchGestureDetector self);
	}
}
