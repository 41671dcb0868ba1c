/*
 * Builds an offer card on the shared card layout of CardItem.inflateCard: the title goes to the
 * title view, the description to the text view, and the bitmap to the image view.
 */
package com.ixneren.common.android.gallerygrid;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixneren.common.android.res.R;

/**
 * A card promoting an offer: its image, title and description.
 */
public class OfferItem extends CardItem {
	private Bitmap image;
	private String title;
	private String description;

	public OfferItem(Bitmap image, String title, String description) {
		this.image = image;
		this.title = title;
		this.description = description;
	}

	@Override
	protected View createView(ViewGroup grid) {
		View view = inflateCard(grid, title, description);
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		imageView.setImageBitmap(image);
		// Only this card makes the image view visible; the other CardItem cards leave it as the
		// card layout has it.
		imageView.setVisibility(View.VISIBLE);
		return view;
	}
}
