package com.ixneren.common.android.gallerygrid;

import android.content.Intent;
import android.net.Uri;

import com.ixneren.common.android.res.R;

/**
 * Shown after a bad or neutral rating: asks what could be better and opens an e-mail for the
 * feedback.
 */
public class NegativeRatingDialog extends RatingDialog {

	@Override
	protected int getMessage() {
		return R.string.gallery_rating_negative_message;
	}

	@Override
	protected int getAcceptLabel() {
		return R.string.gallery_rating_negative_accept;
	}

	@Override
	protected Intent getAcceptIntent() {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gallery_rating_feedback_subject, getString(R.string.app_name)));
	}
}
