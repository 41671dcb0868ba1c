package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Compare button: reports when it is pressed and when it is let go, so the original image can be
 * shown while it is held.
 */
public class ShowAllChangesButton extends ImageButton {

	public interface OnPressListener {
		void onPressDown(View v);
		void onPressUp(View v);
	}

	private OnPressListener onPressListener;

	public ShowAllChangesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPressListener(OnPressListener onPressListener) {
		this.onPressListener = onPressListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled() && onPressListener != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onPressListener.onPressDown(this);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onPressListener.onPressUp(this);
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
