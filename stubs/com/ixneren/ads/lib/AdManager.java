// A stand-in for the maker's ad library (com.ixneren.ads.lib.AdManager), which can't be had here: the banner of an
// activity. No banner ad service is reachable, so no banner is ever filled and there is nothing to show or hide.
package com.ixneren.ads.lib;

import android.app.Activity;

public class AdManager {

	public static AdManager create(Activity activity) {
		return new AdManager();
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	public void hideBanner(Activity activity) {
	}
}
