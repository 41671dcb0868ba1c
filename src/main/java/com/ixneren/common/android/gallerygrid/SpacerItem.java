package com.ixneren.common.android.gallerygrid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Empty space of a fixed height, e.g. at the end of the list.
 */
public class SpacerItem extends GridItem {
	private int height;

	public SpacerItem(int height) {
		this.height = height;
	}

	@Override
	protected View createView(ViewGroup grid) {
		View view = new View(grid.getContext());
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return view;
	}
}
