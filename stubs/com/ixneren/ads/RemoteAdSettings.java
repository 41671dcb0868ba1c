// A stand-in for the maker's ad library (com.ixneren.ads.RemoteAdSettings), which can't be had here: the ad
// placements, each switched on and given its ad unit id by RemoteConfig under the placement's name
// ("fb_doc_list" on, "fb_doc_list_id" the id). A placement the config does not name is off, with an empty id.
package com.ixneren.ads;

import com.ixneren.common.android.RemoteConfig;

import java.util.Locale;

public class RemoteAdSettings {

	public enum Placement {
		FB_DOC_LIST, FB_DOC_LIST_2ND, FB_EXTENSIONS_LIST, FB_POST_SHARE_WALL;

		private String getKey() {
			return name().toLowerCase(Locale.US);
		}
	}

	public static boolean isPlacementEnabled(Placement placement) {
		return RemoteConfig.getInstance().getBoolean(placement.getKey());
	}

	public static String getPlacementId(Placement placement) {
		return RemoteConfig.getInstance().getString(placement.getKey() + "_id");
	}
}
