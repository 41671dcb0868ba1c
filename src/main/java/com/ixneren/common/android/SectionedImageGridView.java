/*
 * Builds list rows from a flat item list. setImages groups runs of equal section names into
 * sectionNames and sectionStarts. buildRows then makes one row entry per header and per image row,
 * with the column count set by the view width and the preferred image size. The row list is
 * rebuilt, and the inner adapter refreshed, whenever the items, the preferred size or the view
 * size change. The inner adapter gets each header and cell view from the ViewAdapter and attaches
 * the click handlers.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections, each a header followed by rows of square images. Consecutive items with the
 * same section name form one section. The views come from a ViewAdapter.
 */
public class SectionedImageGridView extends ListView {

	public interface Item {
		String getSectionName();
	}

	public interface OnImageClickListener {
		void onImageClick(Item item, View view);
	}

	public interface ViewAdapter {
		View getEmptyView(View fullScreenLayout);

		View getSectionHeaderView(int sectionIndex, View layoutView);

		View getGridItemView(int position, View layoutView, View gridItemContainer);

		void showSectionPicker(Item item);
	}

	private static final int ROW_EMPTY = 0;
	private static final int ROW_HEADER = 1;
	private static final int ROW_IMAGES = 2;

	private List<? extends Item> images = new ArrayList<Item>();
	private List<String> sectionNames = new ArrayList<String>();
	// Index of each section's first item.
	private List<Integer> sectionStarts = new ArrayList<Integer>();
	// One entry per list row: -1 - sectionIndex for a header, else the position of its first item.
	private List<Integer> rows = new ArrayList<Integer>();
	/**
	 * Kept at 1 or more, because buildRows divides the width by it.
	 */
	private int preferredImageSize = 1;
	/**
	 * Always 1 or more, so the row loop in buildRows always steps forward.
	 */
	private int columns = 1;
	private ViewAdapter viewAdapter;
	private OnImageClickListener onImageClickListener;
	private final RowAdapter rowAdapter = new RowAdapter();

	public SectionedImageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(rowAdapter);
	}

	public void setViewAdapter(ViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
	}

	public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
		this.onImageClickListener = onImageClickListener;
	}

	public void setPreferredImageSize(int preferredImageSize) {
		this.preferredImageSize = Math.max(1, preferredImageSize);
		buildRows();
	}

	public void setImages(List<? extends Item> images) {
		this.images = images;
		sectionNames = new ArrayList<String>();
		sectionStarts = new ArrayList<Integer>();
		for (int i = 0; i < images.size(); i++) {
			String name = images.get(i).getSectionName();
			// Each name is compared only with the one before it, so a returning name starts a new
			// section; names A, A, B, A give sections A, B, A with starts 0, 2, 3.
			if (i == 0 || !name.equals(images.get(i - 1).getSectionName())) {
				sectionNames.add(name);
				sectionStarts.add(i);
			}
		}
		buildRows();
	}

	public List<String> getSectionNames() {
		return sectionNames;
	}

	public int getNumberOfSections() {
		return sectionNames.size();
	}

	public Item getSectionItem(int sectionIndex) {
		return images.get(sectionStarts.get(sectionIndex));
	}

	public void scrollToSection(String sectionName) {
		// A header entry is -1 - sectionIndex, so section 2 is found as the row that holds -3. A
		// repeated name finds its first section.
		int row = rows.indexOf(-1 - sectionNames.indexOf(sectionName));
		if (row >= 0) {
			setSelection(row);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The column count depends on the width, so the rows are rebuilt.
		buildRows();
	}

	private void buildRows() {
		// A width of 1000 and a size of 300 give 3 columns. A width below the size, or 0 before
		// layout, still gives 1.
		columns = Math.max(1, getWidth() / preferredImageSize);
		rows = new ArrayList<Integer>();
		for (int s = 0; s < sectionStarts.size(); s++) {
			rows.add(-1 - s);
			// Each section ends where the next one starts, and the last at the list end. Starts 0
			// and 5 with 7 items in 3 columns give rows -1, 0, 3, -2, 5.
			int end = s + 1 < sectionStarts.size() ? sectionStarts.get(s + 1) : images.size();
			for (int p = sectionStarts.get(s); p < end; p += columns) {
				rows.add(p);
			}
		}
		rowAdapter.notifyDataSetChanged();
	}

	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With no items, a single row holds the empty view even though rows is empty.
			return images.isEmpty() ? 1 : rows.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// The three types match the ROW_ constants, so headers, image rows and the empty view
			// are recycled apart.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return images.isEmpty() ? ROW_EMPTY : rows.get(position) < 0 ? ROW_HEADER : ROW_IMAGES;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (images.isEmpty()) {
				// The grid itself is passed as the full-screen layout, and convertView is not
				// reused.
				return viewAdapter.getEmptyView(SectionedImageGridView.this);
			}
			int row = rows.get(position);
			if (row < 0) {
				final int sectionIndex = -1 - row;
				View header = viewAdapter.getSectionHeaderView(sectionIndex, convertView);
				header.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						viewAdapter.showSectionPicker(getSectionItem(sectionIndex));
					}
				});
				return header;
			}
			return getImagesRow(row, (LinearLayout) convertView);
		}

		private View getImagesRow(int firstPosition, LinearLayout rowView) {
			// A recycled row built for a different column count is rebuilt.
			if (rowView == null || rowView.getChildCount() != columns) {
				rowView = new LinearLayout(getContext());
				for (int c = 0; c < columns; c++) {
					// Width 0 with weight 1 splits the row width evenly. The height is set per
					// cell below.
					rowView.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(0, 0, 1));
				}
			}
			// The row ends at the first section start past its first item, so the next section's
			// items never fill it.
			int end = images.size();
			for (int s = 0; s < sectionStarts.size(); s++) {
				if (sectionStarts.get(s) > firstPosition) {
					end = sectionStarts.get(s);
					break;
				}
			}
			for (int c = 0; c < columns; c++) {
				final FrameLayout container = (FrameLayout) rowView.getChildAt(c);
				final int position = firstPosition + c;
				// Square cells: the width is shared evenly between the columns.
				container.getLayoutParams().height = getWidth() / columns;
				// INVISIBLE rather than GONE keeps each cell's share of the width, so partial rows
				// stay aligned.
				if (position >= end) {
					container.setVisibility(INVISIBLE);
					continue;
				}
				container.setVisibility(VISIBLE);
				View old = container.getChildCount() > 0 ? container.getChildAt(0) : null;
				final View itemView = viewAdapter.getGridItemView(position, old, container);
				// A new view from the adapter replaces the container's old child.
				if (itemView != old) {
					container.removeAllViews();
					container.addView(itemView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				// The listener is replaced on every bind because a recycled container shows a
				// different position.
				container.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onImageClickListener != null) {
							onImageClickListener.onImageClick(images.get(position), itemView);
						}
					}
				});
			}
			return rowView;
		}
	}
}
