// A stand-in for Facebook Audience Network's com.facebook.ads.AdChoicesView: a plain, empty view, as the ad
// service can't be had here.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

	public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
		super(context);
	}
}
