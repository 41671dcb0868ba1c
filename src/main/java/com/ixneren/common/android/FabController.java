package com.ixneren.common.android;

import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drives a floating action button that lies in a FrameLayout: its icon, colour and highlight, and
 * its place next to an anchor view (or the whole FrameLayout when there is none).
 */
public class FabController {

	public enum HorizontalAnchor {
		INNER_LEFT
	}

	public enum VerticalAnchor {
		INNER_BOTTOM
	}

	private FloatingActionButton fab;

	public FabController(FloatingActionButton fab) {
		this.fab = fab;
	}

	public void setIcon(int iconResId) {
		fab.setImageResource(iconResId);
	}

	public void setColor(int color) {
		fab.setBackgroundTintList(ColorStateList.valueOf(color));
	}

	public void setHighlighted(boolean highlighted) {
		fab.setSelected(highlighted);
	}

	public void show() {
		fab.show();
	}

	public void hide() {
		fab.hide();
	}

	/**
	 * Places the button inside the anchor's left edge and bottom edge, at the given margins; the
	 * place is worked out once the views are laid out.
	 */
	public void setAnchor(final View anchor, HorizontalAnchor horizontalAnchor, final int horizontalMargin,
			VerticalAnchor verticalAnchor, final int verticalMargin) {
		fab.post(new Runnable() {
			@Override
			public void run() {
				View parent = (View) fab.getParent();
				int left = 0;
				int bottomInset = 0;
				if (anchor != null) {
					int[] parentLocation = new int[2];
					int[] anchorLocation = new int[2];
					parent.getLocationInWindow(parentLocation);
					anchor.getLocationInWindow(anchorLocation);
					left = anchorLocation[0] - parentLocation[0];
					bottomInset = parentLocation[1] + parent.getHeight() - anchorLocation[1] - anchor.getHeight();
				}
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = left + horizontalMargin;
				lp.bottomMargin = bottomInset + verticalMargin;
				fab.setLayoutParams(lp);
			}
		});
	}
}
