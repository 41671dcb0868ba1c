package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full-width entry showing a layout resource.
 */
public class LayoutItem extends GridItem {
	private int layoutResId;

	public LayoutItem(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	@Override
	protected View createView(ViewGroup grid) {
		return LayoutInflater.from(grid.getContext()).inflate(layoutResId, grid, false);
	}
}
