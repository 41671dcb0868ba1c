/*
 * A TextView holding a checked flag that is added to its drawable state, so state-list backgrounds
 * and colours follow it. When dimWhenUnchecked is on, alpha drops to 0.8 whenever it is unchecked.
 */
package com.ixneren.photosuite.editor.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class ToolbarTabButton extends TextView implements Checkable{
	public ToolbarTabButton(Context context) {
		super(context);
		initialize(context);
	}
	
	public ToolbarTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ToolbarTabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ToolbarTabButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initialize(context);
	}
	
	/**
	 * Merged into the drawable state while checked.
	 */
	private static final int[] checkedStateSet = { android.R.attr.state_checked };
	
	private boolean checked = false;
	private boolean dimWhenUnchecked = false;
	private boolean dimmed = false;
	
	private void initialize(Context context) {
	}
	
	/**
	 * Alpha is written only when the dimmed flag flips, so repeated calls with the same value
	 * leave alpha untouched.
	 */
	public void setDimmed(boolean dimmed) {
		if (this.dimmed != dimmed) {
			setAlpha(dimmed ? 0.8f : 1.0f);
			this.dimmed = dimmed;
		}
	}
	
	/**
	 * Applies at once to the current state, so enabling it on an unchecked button dims it
	 * immediately.
	 */
	public void setDimmedWhenNotChecked(boolean dimWhenUnchecked) {
		this.dimWhenUnchecked = dimWhenUnchecked;
		setDimmed(dimWhenUnchecked && !isChecked());
	}

	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			if (dimWhenUnchecked) {
				setDimmed(!checked);
			}
			// Makes the framework rebuild the drawable state through onCreateDrawableState so the
			// checked state is picked up.
			refreshDrawableState();
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so state_checked can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
	}
}
