/*
 * Decides whether the banner ad type is on before an AdManager is created. With the rated flag set
 * in preferences the banner is turned off outright; otherwise it is enabled or disabled from the
 * current orientation and the tablet check.
 */
package com.ixneren.photosuite.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixneren.ads.AdConfig;
import com.ixneren.ads.lib.AdManager;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.PhotoSuiteConfig;

public class BannerAds {

	private static final String TAG =BannerAds.class.getSimpleName();
	
	public static AdManager createAdView(final Activity activity) {
		// Runs first so AdConfig already holds the banner setting when AdManager.create is called.
		updateBannerForOrientation(activity);
		return AdManager.create(activity);
	}
	
	// disable the banner in landscape mode on non tablet devices
	public static void updateBannerForOrientation(Context context) {
		AppPreferences prefs = AppPreferences.getInstance(context);
		if (prefs.isRatedApp()) {
			AdConfig.disableBanner();
		} else {
			Resources r = context.getResources(); 
			// With no Resources the existing AdConfig banner setting is left unchanged.
			if(r != null) {  
				int orientation = r.getConfiguration().orientation;  
				if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (!PhotoSuiteConfig.isTablet())) {  
					AdConfig.setEnabled(AdConfig.AdType.BANNER, false);
				} else {
					AdConfig.setEnabled(AdConfig.AdType.BANNER, true);
				}
			}
		}
	}
}
