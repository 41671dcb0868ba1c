package com.ixneren.common.android.gallerygrid;

import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.res.R;

/**
 * A card offering the in-app purchase that removes the ads.
 */
public class IapPromotionItem extends CardItem {

	@Override
	protected View createView(ViewGroup grid) {
		return inflateCard(grid, grid.getContext().getString(R.string.gallery_iap_title), grid.getContext().getString(R.string.gallery_iap_text));
	}
}
