package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full-width entry showing a layout resource or a given view.
 */
public class LayoutItem extends GridItem {
	private int layoutResId;
	private View view;

	public LayoutItem(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	public LayoutItem(View view) {
		this.view = view;
	}

	@Override
	protected View createView(ViewGroup grid) {
		return view != null ? view : LayoutInflater.from(grid.getContext()).inflate(layoutResId, grid, false);
	}
}
