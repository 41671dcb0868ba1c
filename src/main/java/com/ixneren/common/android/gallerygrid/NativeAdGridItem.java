package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.ixneren.common.android.res.R;

import java.util.Arrays;

/**
 * A card that shows a native ad once one is set; until then it takes no space.
 */
public class NativeAdGridItem extends GridItem {
	private Listener listener;
	private NativeAd nativeAd;
	private int position;

	public interface Listener {
		void onAdInjected();
	}

	public NativeAdGridItem(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The ad's place in the feed it was loaded for.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
		if (getView() != null) {
			bind(getView(), nativeAd);
		}
		if (listener != null) {
			listener.onAdInjected();
		}
	}

	@Override
	protected View createView(ViewGroup grid) {
		View view = LayoutInflater.from(grid.getContext()).inflate(R.layout.gallery_grid_native_ad, grid, false);
		bind(view, nativeAd);
		return view;
	}

	/**
	 * Shows the ad's icon, title, text and action in an ad view, or hides the view while there is
	 * no ad.
	 */
	static void bind(View view, NativeAd nativeAd) {
		if (nativeAd == null) {
			view.setVisibility(View.GONE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), (ImageView) view.findViewById(R.id.icon));
		((TextView) view.findViewById(R.id.title)).setText(nativeAd.getAdTitle());
		((TextView) view.findViewById(R.id.text)).setText(nativeAd.getAdBody());
		TextView action = (TextView) view.findViewById(R.id.action);
		action.setText(nativeAd.getAdCallToAction());
		nativeAd.registerViewForInteraction(view, Arrays.asList(view, action));
	}
}
