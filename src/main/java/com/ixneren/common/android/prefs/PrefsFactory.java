package com.ixneren.common.android.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsFactory {

	/**
	 * The app's default shared preferences; callers keep their keys apart by prefix.
	 */
	public static Prefs get(Context context) {
		return new Prefs(PreferenceManager.getDefaultSharedPreferences(context));
	}
}
