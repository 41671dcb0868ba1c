// A stand-in for Facebook Audience Network's com.facebook.ads.NativeAd: the ad service can't be had here.
// A load ends on the main thread in onError (no fill), unless a test device was registered through
// AdSettings.addTestDevice: then it delivers a plain test ad (title, body, call to action, a solid-colour icon).
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {

	public enum MediaCacheFlag {
		ICON
	}

	public static class Image {

		private final int color;

		Image(int color) {
			this.color = color;
		}
	}

	private AdListener adListener;
	private boolean adLoaded;

	public NativeAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		});
	}

	/**
	 * Fills the ad when a test device is registered and tells the listener either way.
	 */
	void deliver() {
		adLoaded = AdSettings.isTestMode();
		if (adListener == null) {
			return;
		}
		if (adLoaded) {
			adListener.onAdLoaded(this);
		} else {
			adListener.onError(this, new AdError("No fill"));
		}
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	public String getAdTitle() {
		return adLoaded ? "Test ad" : null;
	}

	public String getAdBody() {
		return adLoaded ? "A test ad from the ad service stand-in" : null;
	}

	public String getAdCallToAction() {
		return adLoaded ? "Open" : null;
	}

	public Image getAdIcon() {
		return adLoaded ? new Image(Color.rgb(0x3b, 0x59, 0x98)) : null;
	}

	public static void downloadAndDisplayImage(Image image, ImageView imageView) {
		if (image != null) {
			imageView.setImageDrawable(new ColorDrawable(image.color));
		}
	}

	/**
	 * A click on any of the views is reported to the listener; the test ad has no page to open.
	 */
	public void registerViewForInteraction(View view, List<View> clickableViews) {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adListener != null) {
					adListener.onAdClicked(NativeAd.this);
				}
			}
		};
		for (View clickable : clickableViews) {
			clickable.setOnClickListener(click);
		}
	}
}
