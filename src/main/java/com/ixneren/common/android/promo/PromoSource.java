package com.ixneren.common.android.promo;

import java.util.Locale;

/**
 * Where a promotion was opened from. Its name travels in the "source" extra of the promo screens
 * and on to the store.
 */
public enum PromoSource {
	PHOTOSUITE_DRAWER,
	DOC_LIST,
	POST_SHARE_WALL_CARD;

	public String getName() {
		return name().toLowerCase(Locale.US);
	}

	/**
	 * An unknown name gives PHOTOSUITE_DRAWER, the promo screens' default.
	 */
	public static PromoSource fromName(String name) {
		for (PromoSource source : values()) {
			if (source.getName().equals(name)) {
				return source;
			}
		}
		return PHOTOSUITE_DRAWER;
	}
}
