package com.ixneren.common.android.gallerygrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list of grid items. It shows the rows given to setRows first and the items given
 * to setItems after them; each call replaces only its own part.
 */
public class ContentGridView extends ListView {
	private List<GridItem> rows = new ArrayList<GridItem>();
	private List<GridItem> items = new ArrayList<GridItem>();

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return rows.size() + items.size();
		}

		@Override
		public GridItem getItem(int position) {
			return position < rows.size() ? rows.get(position) : items.get(position - rows.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Each item keeps its own view, so none is handed to another position.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItem(position).getView(ContentGridView.this);
		}
	};

	public ContentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
	}

	public void setRows(List<GridItem> rows) {
		this.rows = new ArrayList<GridItem>(rows);
		adapter.notifyDataSetChanged();
	}

	public void setItems(List<GridItem> items) {
		this.items = new ArrayList<GridItem>(items);
		adapter.notifyDataSetChanged();
	}
}
