// A stand-in for the maker's ad library (com.ixneren.ads.lib.ClickTracking), which can't be had here: the
// store-referrer suffix added to an offer's click URL, naming the app and the place the offer was shown.
package com.ixneren.ads.lib;

import android.net.Uri;

import com.ixneren.common.android.promo.PromoSource;

public class ClickTracking {

	public static String buildSuffix(PromoSource source, String packageName, String campaign) {
		String referrer = "utm_source=" + packageName + "&utm_medium=" + source.getName();
		if (campaign != null) {
			referrer += "&utm_campaign=" + campaign;
		}
		return "&referrer=" + Uri.encode(referrer);
	}
}
