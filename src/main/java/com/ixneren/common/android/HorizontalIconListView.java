/*
 * A horizontally scrolling row of icon cells built from resource ids or image files, each with an
 * optional caption below its image. setIcons rebuilds every cell and wires each tap to report that
 * cell's position. The selected index, mark type and colour are kept in fields and reapplied
 * whenever any of them or the icon list changes, so they may be set in any order.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling row of icons, each with an optional caption; a tap reports the icon's index and the
 * selected icon is marked.
 */
public class HorizontalIconListView extends HorizontalScrollView {

	public interface OnIconClickListener {
		void onIconClick(int index);
	}

	public enum SelectionMarkType {
		RECT
	}

	public enum IconAlignment {
		CENTER
	}

	/**
	 * An icon from a resource or an image file, with an optional caption.
	 */
	public static class IconItem {
		private int iconResId;
		private int nameResId;
		private String path;
		private IconAlignment alignment;

		public IconItem(int iconResId) {
			this.iconResId = iconResId;
		}

		public IconItem(int iconResId, int nameResId) {
			this.iconResId = iconResId;
			this.nameResId = nameResId;
		}

		public IconItem(String path) {
			this.path = path;
		}

		public void setAlignment(IconAlignment alignment) {
			this.alignment = alignment;
		}
	}

	/**
	 * The scroll view's single child; each of its children is one icon cell, in list order.
	 */
	private LinearLayout row;
	private OnIconClickListener onIconClickListener;
	/**
	 * Translucent white by default: alpha 0x40 over white.
	 */
	private int selectedColor = 0x40FFFFFF;
	private SelectionMarkType selectionMarkType;
	/**
	 * A value of -1 means no icon is selected; the index is kept across setIcons so the mark
	 * survives a rebuild.
	 */
	private int selectedIndex = -1;

	public HorizontalIconListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setIcons(int[] iconResIds) {
		List<IconItem> icons = new ArrayList<IconItem>();
		for (int iconResId : iconResIds) {
			icons.add(new IconItem(iconResId));
		}
		setIcons(icons);
	}

	public void setIcons(List<IconItem> icons) {
		row.removeAllViews();
		int padding = (int) DensityUtils.dpToPx(getContext(), 8);
		for (int i = 0; i < icons.size(); i++) {
			IconItem icon = icons.get(i);
			LinearLayout cell = new LinearLayout(getContext());
			cell.setOrientation(LinearLayout.VERTICAL);
			// Only CENTER centres the icon within the cell; a null alignment puts it at the top,
			// centred across.
			cell.setGravity(icon.alignment == IconAlignment.CENTER ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			cell.setPadding(padding, padding, padding, padding);
			ImageView image = new ImageView(getContext());
			// Items made from a path load the file; the others load their resource id.
			if (icon.path != null) {
				image.setImageBitmap(BitmapFactory.decodeFile(icon.path));
			} else {
				image.setImageResource(icon.iconResId);
			}
			cell.addView(image);
			if (icon.nameResId != 0) {
				TextView name = new TextView(getContext());
				name.setText(icon.nameResId);
				name.setGravity(Gravity.CENTER);
				cell.addView(name);
			}
			// Copies the loop index into a final local so the click listener reports this cell's
			// position.
			final int index = i;
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so one set after setIcons still receives
					// taps.
					if (onIconClickListener != null) {
						onIconClickListener.onIconClick(index);
					}
				}
			});
			row.addView(cell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		setSelectedIndex(selectedIndex);
	}

	public void setOnIconClickListener(OnIconClickListener onIconClickListener) {
		this.onIconClickListener = onIconClickListener;
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
		setSelectedIndex(selectedIndex);
	}

	public void setSelectionMarkType(SelectionMarkType selectionMarkType) {
		this.selectionMarkType = selectionMarkType;
		setSelectedIndex(selectedIndex);
	}

	/**
	 * With the RECT mark the selected icon's cell is filled with the selected colour.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		for (int i = 0; i < row.getChildCount(); i++) {
			// With any mark type other than RECT, including none set, every cell's background is
			// cleared; an out-of-range index marks nothing.
			boolean marked = i == selectedIndex && selectionMarkType == SelectionMarkType.RECT;
			row.getChildAt(i).setBackgroundColor(marked ? selectedColor : 0);
		}
	}
}
