// A stand-in for the maker's ad library (com.ixneren.ads.AdManager), which can't be had here: ads are enabled
// while any ad type is, and there is no ad service to start for an activity.
package com.ixneren.ads;

import android.app.Activity;

public class AdManager {

	private static final AdManager instance = new AdManager();

	public static AdManager getInstance() {
		return instance;
	}

	public static boolean isEnabled() {
		for (AdConfig.AdType type : AdConfig.AdType.values()) {
			if (AdConfig.isEnabled(type)) {
				return true;
			}
		}
		return false;
	}

	public void init(Activity activity) {
	}
}
