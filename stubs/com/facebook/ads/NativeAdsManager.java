// A stand-in for Facebook Audience Network's com.facebook.ads.NativeAdsManager: the ad service can't be had here.
// Loads end on the main thread in onAdError (no fill) unless a test device is registered (see NativeAd).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NativeAdsManager {

	public interface Listener {

		void onAdsLoaded();

		void onAdError(AdError adError);
	}

	private final Context context;
	private final String placementId;
	private final int adCount;
	private final List<NativeAd> ads = new ArrayList<NativeAd>();
	private int nextIndex;
	private Listener listener;

	public NativeAdsManager(Context context, String placementId, int adCount) {
		this.context = context;
		this.placementId = placementId;
		this.adCount = adCount;
	}

	/**
	 * The stand-in never refreshes its ads, so there is nothing to turn off.
	 */
	public void disableAutoRefresh() {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void loadAds(EnumSet<NativeAd.MediaCacheFlag> cacheFlags) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ads.clear();
				for (int i = 0; i < adCount; i++) {
					NativeAd ad = new NativeAd(context, placementId);
					ad.deliver();
					if (ad.isAdLoaded()) {
						ads.add(ad);
					}
				}
				if (listener == null) {
					return;
				}
				if (ads.isEmpty()) {
					listener.onAdError(new AdError("No fill"));
				} else {
					listener.onAdsLoaded();
				}
			}
		});
	}

	/**
	 * The loaded ads in turn, or null when none loaded.
	 */
	public NativeAd nextNativeAd() {
		if (ads.isEmpty()) {
			return null;
		}
		return ads.get(nextIndex++ % ads.size());
	}
}
