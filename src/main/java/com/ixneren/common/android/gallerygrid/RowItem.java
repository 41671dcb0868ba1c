/*
 * Lays out one row of equal cells across the width of a ContentGridView. createView takes the row
 * height from a set height or from the cell size computed for the grid's current width. It gives
 * every column an equal weighted share, with spacing before every column but the first, and fills
 * unset columns with a blank view. Each cell caches its own view and moves it into a rebuilt row.
 * The cell subclasses differ in the layout they inflate and in how they fill the image, icon and
 * label.
 */
package com.ixneren.common.android.gallerygrid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.common.android.res.R;

/**
 * A row of equal cells. Without a set height the cells are square.
 */
public class RowItem extends GridItem {
	private Cell[] cells;
	private int spacing;
	private int height;

	public RowItem(int columns) {
		// The column count is fixed here; setItem needs an index below it, and columns never set
		// stay null.
		cells = new Cell[columns];
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setItem(int column, Cell cell) {
		cells[column] = cell;
	}

	/**
	 * The side of a cell when width is split into columns with spacing between them.
	 */
	public static int computeCellSize(Context context, int width, int columns, int spacing) {
		// Example: width 1000, 3 columns and spacing 10 give (1000 - 2 * 10) / 3 = 326, with the
		// remainder dropped by integer division.
		return (width - spacing * (columns - 1)) / columns;
	}

	@Override
	protected View createView(ViewGroup grid) {
		LinearLayout row = new LinearLayout(grid.getContext());
		// Without a set height the row is as tall as one cell is wide, which makes the cells
		// square. The width used is the grid's laid-out width less the padding that
		// GridItem.getView puts on both sides.
		int rowHeight = height > 0 ? height
				: computeCellSize(grid.getContext(), grid.getWidth() - 2 * getPadding(), cells.length, spacing);
		for (int i = 0; i < cells.length; i++) {
			// An empty column still gets a blank view, so the weights keep every column the same
			// width.
			View cellView = cells[i] == null ? new View(grid.getContext()) : cells[i].getView(row);
			// The margins are taken out first and the rest is split equally, so each width matches
			// the cell size above.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, rowHeight, 1);
			params.leftMargin = i == 0 ? 0 : spacing;
			row.addView(cellView, params);
		}
		return row;
	}

	/**
	 * One cell of a row.
	 */
	public static abstract class Cell {
		private View.OnClickListener onClickListener;
		private View view;

		/**
		 * The listener is applied only when the view is first built, so it must be set before the
		 * first getView.
		 */
		public void setOnClickListener(View.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
		}

		protected abstract View createView(ViewGroup row);

		/**
		 * Unlike GridItem.getView, this keeps the first view even for a new row. It detaches that
		 * view from its old row, since a view with a parent can't be added to another.
		 */
		View getView(ViewGroup row) {
			if (view == null) {
				view = createView(row);
				if (onClickListener != null) {
					view.setOnClickListener(onClickListener);
				}
			} else if (view.getParent() != null) {
				// A cell kept across rebuilds moves to the new row.
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}

		protected View getView() {
			return view;
		}

		/**
		 * Inflates the cell layout: an image with an icon and a label over it, each left
		 * empty (hidden) when not set.
		 */
		static View inflate(ViewGroup row, int layoutResId, int iconResId, String label) {
			// The row is passed as parent only for the layout params; false leaves the view
			// unattached for the row's addView.
			View view = LayoutInflater.from(row.getContext()).inflate(layoutResId, row, false);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			if (iconResId != 0) {
				icon.setImageResource(iconResId);
				icon.setVisibility(View.VISIBLE);
			}
			TextView text = (TextView) view.findViewById(R.id.label);
			if (label != null) {
				text.setText(label);
				text.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	/**
	 * An icon and/or a label on a coloured background.
	 */
	public static class IconCell extends Cell {
		private int iconResId;
		private String label;
		/**
		 * Boxed so that null means no colour was set and the layout's background stays; any int, 0
		 * included, is applied.
		 */
		private Integer backgroundColor;

		public IconCell(int iconResId) {
			this(iconResId, null);
		}

		public IconCell(String label) {
			this(0, label);
		}

		public IconCell(int iconResId, String label) {
			this.iconResId = iconResId;
			this.label = label;
		}

		public void setBackgroundColor(int color) {
			backgroundColor = color;
		}

		@Override
		protected View createView(ViewGroup row) {
			View view = inflate(row, R.layout.gallery_grid_cell, iconResId, label);
			if (backgroundColor != null) {
				view.setBackgroundColor(backgroundColor);
			}
			return view;
		}
	}

	/**
	 * A gallery photo (by media id) or a drawable resource.
	 */
	public static class ImageCell extends Cell {
		private ImageDownloader downloader;
		private long mediaId;
		private int imageResId;
		/**
		 * A rotation in degrees for the image view, used only for photos loaded by media id.
		 */
		private int orientation;

		public ImageCell(ImageDownloader downloader, long mediaId) {
			this.downloader = downloader;
			this.mediaId = mediaId;
		}

		public ImageCell(int imageResId) {
			this.imageResId = imageResId;
		}

		public void setOrientation(int orientation) {
			this.orientation = orientation;
		}

		@Override
		protected View createView(ViewGroup row) {
			View view = inflate(row, R.layout.gallery_grid_cell, 0, null);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			// The downloader is set only by the media-id constructor, so null here means a
			// drawable resource.
			if (downloader != null) {
				image.setRotation(orientation);
				downloader.loadMediaId(mediaId, image);
			} else {
				image.setImageResource(imageResId);
			}
			return view;
		}
	}

	/**
	 * A gallery photo with an icon and a label over it.
	 */
	public static class ImageIconCell extends ImageCell {
		private String label;
		private int iconResId;

		public ImageIconCell(ImageDownloader downloader, long mediaId, String label, int iconResId) {
			super(downloader, mediaId);
			this.label = label;
			this.iconResId = iconResId;
		}

		@Override
		protected View createView(ViewGroup row) {
			// Reuses ImageCell's photo loading, then shows the icon and label without the 0 and
			// null checks of Cell.inflate.
			View view = super.createView(row);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageResource(iconResId);
			icon.setVisibility(View.VISIBLE);
			TextView text = (TextView) view.findViewById(R.id.label);
			text.setText(label);
			text.setVisibility(View.VISIBLE);
			return view;
		}
	}

	/**
	 * A drawable resource with a label under it.
	 */
	public static class LabeledImageCell extends Cell {
		private int imageResId;
		private String label;

		public LabeledImageCell(int imageResId, String label) {
			this.imageResId = imageResId;
			this.label = label;
		}

		@Override
		protected View createView(ViewGroup row) {
			View view = inflate(row, R.layout.gallery_grid_labeled_cell, 0, label);
			((ImageView) view.findViewById(R.id.image)).setImageResource(imageResId);
			return view;
		}
	}

	/**
	 * An image file (e.g. a document thumbnail) that can be shown selected.
	 */
	public static class ImageItem extends Cell {
		private ImageDownloader downloader;
		private String path;
		/**
		 * Kept so that a view built later shows the current selection; setSelected also updates a
		 * view that is already built.
		 */
		private boolean selected;
		private View.OnLongClickListener onLongClickListener;

		public ImageItem(ImageDownloader downloader, String path, boolean selected) {
			this.downloader = downloader;
			this.path = path;
			this.selected = selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			if (getView() != null) {
				getView().findViewById(R.id.selected).setVisibility(selected ? View.VISIBLE : View.GONE);
			}
		}

		public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
			this.onLongClickListener = onLongClickListener;
		}

		/**
		 * The load step is separate so that DownloadedImageItem can override only this call and
		 * keep the rest of createView.
		 */
		protected void load(ImageDownloader downloader, String path, ImageView image) {
			downloader.loadImage(path, image);
		}

		@Override
		protected View createView(ViewGroup row) {
			View view = inflate(row, R.layout.gallery_grid_cell, 0, null);
			load(downloader, path, (ImageView) view.findViewById(R.id.image));
			view.findViewById(R.id.selected).setVisibility(selected ? View.VISIBLE : View.GONE);
			if (onLongClickListener != null) {
				// Like the click listener, this is applied only when the view is built.
				view.setOnLongClickListener(onLongClickListener);
			}
			return view;
		}
	}

	/**
	 * An image loaded from a URL.
	 */
	public static class DownloadedImageItem extends ImageItem {

		public DownloadedImageItem(ImageDownloader downloader, String url, boolean selected) {
			super(downloader, url, selected);
		}

		@Override
		protected void load(ImageDownloader downloader, String url, ImageView image) {
			downloader.loadImageNoCallback(url, image);
		}
	}
}
