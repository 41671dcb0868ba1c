package com.ixneren.common.android.gallerygrid;

import android.view.View;
import android.view.ViewGroup;

/**
 * One full-width entry of a ContentGridView (a header, a row of cells, a card...). The view is
 * built once for each grid and kept, so later changes (a loaded ad, a selection) reach the view on screen.
 */
public abstract class GridItem {
	private int marginTop;
	private int padding;
	private View.OnClickListener onClickListener;
	private View view;
	private ViewGroup grid;

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Builds the view; grid is the laid-out grid, whose width the rows divide into cells.
	 */
	protected abstract View createView(ViewGroup grid);

	View getView(ViewGroup grid) {
		if (view == null || grid != this.grid) {
			this.grid = grid;
			view = createView(grid);
			view.setPadding(padding, marginTop, padding, 0);
			if (onClickListener != null) {
				view.setOnClickListener(onClickListener);
			}
		}
		return view;
	}

	protected View getView() {
		return view;
	}

	protected int getPadding() {
		return padding;
	}
}
