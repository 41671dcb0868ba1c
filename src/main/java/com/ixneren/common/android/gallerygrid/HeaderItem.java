/*
 * Inflates a section title for the grid, unattached, and keeps or removes the arrow by the
 * clickable flag; GridItem.getView caches the view and adds the padding and any click listener.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.common.android.res.R;

/**
 * A section title. A clickable header shows a "more" arrow after the title.
 */
public class HeaderItem extends GridItem {
	private String title;
	private boolean clickable;

	public HeaderItem(String title, boolean clickable) {
		this.title = title;
		this.clickable = clickable;
	}

	@Override
	protected View createView(ViewGroup grid) {
		View view = LayoutInflater.from(grid.getContext()).inflate(R.layout.gallery_grid_header, grid, false);
		((TextView) view.findViewById(R.id.label)).setText(title);
		// The flag only shows the arrow; taps come from setOnClickListener, and GONE leaves no
		// space for the arrow.
		view.findViewById(R.id.more).setVisibility(clickable ? View.VISIBLE : View.GONE);
		return view;
	}
}
