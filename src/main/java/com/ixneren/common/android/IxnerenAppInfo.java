package com.ixneren.common.android;

import android.content.Context;

/**
 * The maker's apps. Each one's package is "com.ixneren." followed by its short name.
 */
public enum IxnerenAppInfo {
	SLIDESHOW_MAKER("sm"),
	COLLAGE_MAKER("pcm"),
	VIDEO_COLLAGE_MAKER("vcm"),
	// This app, whose tools hold a collage maker (it keeps photoshoots the collage apps leave)
	XAPPS_COLLAGE_MAKER("photosuite"),
	FACE_CHANGER("fc"),
	FACE_CHANGER2("fc2"),
	FACE_EDITOR("fe"),
	UNKNOWN(null);

	private final String shortName;
	private final String packageName;

	IxnerenAppInfo(String shortName) {
		this.shortName = shortName;
		this.packageName = shortName == null ? null : "com.ixneren." + shortName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * UNKNOWN when no app has that short name.
	 */
	public static IxnerenAppInfo valueOfShortName(String shortName) {
		for (IxnerenAppInfo app : values()) {
			if (app.shortName != null && app.shortName.equals(shortName)) {
				return app;
			}
		}
		return UNKNOWN;
	}

	/**
	 * The app the context belongs to, UNKNOWN when it is none of these.
	 */
	public static IxnerenAppInfo getCurrentApp(Context context) {
		String packageName = context.getPackageName();
		for (IxnerenAppInfo app : values()) {
			if (packageName.equals(app.packageName)) {
				return app;
			}
		}
		return UNKNOWN;
	}
}
