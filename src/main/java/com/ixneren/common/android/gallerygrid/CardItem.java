package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.common.android.res.R;

/**
 * A card with a title and a text, the base of the rating, offer and in-app purchase cards.
 */
abstract class CardItem extends GridItem {

	protected View inflateCard(ViewGroup grid, String title, String text) {
		View view = LayoutInflater.from(grid.getContext()).inflate(R.layout.gallery_grid_card, grid, false);
		((TextView) view.findViewById(R.id.title)).setText(title);
		((TextView) view.findViewById(R.id.text)).setText(text);
		return view;
	}
}
