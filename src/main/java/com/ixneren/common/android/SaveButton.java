package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Save-to-gallery button with two states; SAVED shows the view's selected drawable state.
 */
public class SaveButton extends ImageView {

	public enum State {
		SAVE,
		SAVED
	}

	private State state = State.SAVE;

	public SaveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
		setSelected(state == State.SAVED);
	}
}
