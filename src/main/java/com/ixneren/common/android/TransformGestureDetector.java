package com.ixneren.common.android;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows a one or two finger gesture and reports, since the gesture started, the move of the
 * fingers' centre, the change of their distance (scale) and of their angle (degrees).
 */
public class TransformGestureDetector {

	public interface GestureListener {
		void onGestureTransform(TransformGestureDetector detector);
		void onGestureEnd(TransformGestureDetector detector);
	}

	private GestureListener listener;

	private float translateX;
	private float translateY;
	private float scale = 1f;
	private float rotation;

	// Values reached when the number of fingers last changed, and the fingers' centre, distance
	// and angle at that moment.
	private float baseTranslateX;
	private float baseTranslateY;
	private float baseScale = 1f;
	private float baseRotation;
	private float startX;
	private float startY;
	private float startDistance;
	private float startAngle;

	public TransformGestureDetector(Context context, GestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			translateX = translateY = rotation = 0;
			scale = 1f;
			rebase(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			rebase(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			rebase(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			float[] f = fingers(event, -1);
			translateX = baseTranslateX + f[0] - startX;
			translateY = baseTranslateY + f[1] - startY;
			if (f[2] > 0 && startDistance > 0) {
				scale = baseScale * f[2] / startDistance;
				rotation = baseRotation + f[3] - startAngle;
			}
			listener.onGestureTransform(this);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.onGestureEnd(this);
			break;
		}
		return true;
	}

	private void rebase(MotionEvent event, int leavingIndex) {
		baseTranslateX = translateX;
		baseTranslateY = translateY;
		baseScale = scale;
		baseRotation = rotation;
		float[] f = fingers(event, leavingIndex);
		startX = f[0];
		startY = f[1];
		startDistance = f[2];
		startAngle = f[3];
	}

	/**
	 * Centre x, y of the first two fingers (leaving one out), their distance and angle in degrees;
	 * distance 0 with one finger.
	 */
	private static float[] fingers(MotionEvent event, int leavingIndex) {
		int[] index = new int[2];
		int n = 0;
		for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
			if (i != leavingIndex) {
				index[n++] = i;
			}
		}
		if (n < 2) {
			return new float[] {event.getX(index[0]), event.getY(index[0]), 0, 0};
		}
		float x0 = event.getX(index[0]), y0 = event.getY(index[0]);
		float x1 = event.getX(index[1]), y1 = event.getY(index[1]);
		return new float[] {(x0 + x1) / 2, (y0 + y1) / 2, (float) Math.hypot(x1 - x0, y1 - y0),
				(float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0))};
	}

	public float getTranslateX() {
		return translateX;
	}

	public float getTranslateY() {
		return translateY;
	}

	public float getScale() {
		return scale;
	}

	public float getRotation() {
		return rotation;
	}
}
