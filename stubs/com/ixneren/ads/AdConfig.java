// A stand-in for the maker's ad library (com.ixneren.ads.AdConfig), which can't be had here: which ad types are
// switched on in this run. All are on until the app switches them off.
package com.ixneren.ads;

import java.util.EnumSet;
import java.util.Set;

public class AdConfig {

	public enum AdType {
		NATIVE, BANNER
	}

	private static final Set<AdType> disabled = EnumSet.noneOf(AdType.class);

	public static synchronized boolean isEnabled(AdType type) {
		return !disabled.contains(type);
	}

	public static synchronized void setEnabled(AdType type, boolean enabled) {
		if (enabled) {
			disabled.remove(type);
		} else {
			disabled.add(type);
		}
	}

	public static void disableBanner() {
		setEnabled(AdType.BANNER, false);
	}

	public static synchronized void disableAds() {
		disabled.addAll(EnumSet.allOf(AdType.class));
	}
}
