package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.NativeAd;
import com.ixneren.common.android.res.R;

/**
 * A cell kept for a native ad: it shows the ad once it is set, or a fallback image when the ad
 * could not be had.
 */
public class AdPlaceholderItem extends RowItem.Cell {
	private NativeAd nativeAd;
	private int fallbackImageResId;
	private View.OnClickListener fallbackListener;

	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
		if (getView() != null) {
			bind(getView());
		}
	}

	public void showFallback(int imageResId, View.OnClickListener listener) {
		fallbackImageResId = imageResId;
		fallbackListener = listener;
		if (getView() != null) {
			bind(getView());
		}
	}

	@Override
	protected View createView(ViewGroup row) {
		View view = LayoutInflater.from(row.getContext()).inflate(R.layout.gallery_grid_native_ad, row, false);
		bind(view);
		return view;
	}

	private void bind(View view) {
		if (nativeAd == null && fallbackListener != null) {
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageResource(fallbackImageResId);
			view.setOnClickListener(fallbackListener);
			view.setVisibility(View.VISIBLE);
		} else {
			NativeAdGridItem.bind(view, nativeAd);
		}
	}
}
