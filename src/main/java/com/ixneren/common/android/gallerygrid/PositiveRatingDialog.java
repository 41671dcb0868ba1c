package com.ixneren.common.android.gallerygrid;

import android.content.Intent;
import android.net.Uri;

import com.ixneren.common.android.res.R;

/**
 * Shown after a good rating: asks for a rating on the store and opens the app's store page.
 */
public class PositiveRatingDialog extends RatingDialog {

	@Override
	protected int getMessage() {
		return R.string.gallery_rating_positive_message;
	}

	@Override
	protected int getAcceptLabel() {
		return R.string.gallery_rating_positive_accept;
	}

	@Override
	protected Intent getAcceptIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
	}
}
