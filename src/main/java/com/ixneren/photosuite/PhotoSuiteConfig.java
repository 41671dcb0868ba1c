package com.ixneren.photosuite;

import android.content.res.Resources;

/**
 * What this build of the app offers, and what the device it runs on supports.
 */
public class PhotoSuiteConfig {

	public static boolean isSecondaryPickerEnabled() {
		return true;
	}

	public static boolean isInstagramEnabled() {
		return true;
	}

	public static boolean isShareWithIxnerenEnabled() {
		return false;
	}

	public static boolean isContentPacksEnabled() {
		return true;
	}

	public static boolean isMovieSupported() {
		return true;
	}

	public static boolean isAccelerationSupported() {
		return true;
	}

	public static boolean isPayToEnableRequired() {
		return false;
	}

	public static boolean isTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
