/*
 * Builds the rating card, whose title names the app, and adds three buttons (bad, neutral, good,
 * in that order) to the layout's button row. Each button reports its fixed Rating to the listener
 * field as it is at click time. The listener can therefore be set after the view is built, and
 * while it is null the clicks do nothing.
 */
package com.ixneren.common.android.gallerygrid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixneren.common.android.res.R;

/**
 * A card asking whether the user likes the app, with one button for each answer.
 */
public class RatingItem extends CardItem {
	private OnRatingListener onRatingListener;

	public interface OnRatingListener {
		enum Rating {
			GOOD, BAD, NEUTRAL
		}

		void onRated(Rating rating);
	}

	public void setOnRatingListener(OnRatingListener onRatingListener) {
		this.onRatingListener = onRatingListener;
	}

	@Override
	protected View createView(ViewGroup grid) {
		Context context = grid.getContext();
		View view = inflateCard(grid, context.getString(R.string.gallery_rating_title, context.getString(R.string.app_name)),
				context.getString(R.string.gallery_rating_text));
		// The buttons view must be a LinearLayout, since the weighted LayoutParams in addButton
		// belong to that class.
		LinearLayout buttons = (LinearLayout) view.findViewById(R.id.buttons);
		addButton(buttons, R.string.gallery_rating_bad, OnRatingListener.Rating.BAD);
		addButton(buttons, R.string.gallery_rating_neutral, OnRatingListener.Rating.NEUTRAL);
		addButton(buttons, R.string.gallery_rating_good, OnRatingListener.Rating.GOOD);
		return view;
	}

	private void addButton(LinearLayout buttons, int textResId, final OnRatingListener.Rating rating) {
		Button button = new Button(buttons.getContext());
		button.setText(textResId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onRatingListener != null) {
					onRatingListener.onRated(rating);
				}
			}
		});
		// Width 0 with weight 1 gives each of the three buttons an equal third of the row,
		// whatever the length of its text.
		buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}
}
