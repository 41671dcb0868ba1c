package com.ixneren.common.android;

import android.app.Activity;
import android.content.Context;

import com.ixneren.common.android.prefs.Prefs;
import com.ixneren.common.android.prefs.PrefsFactory;
import com.ixneren.common.callback.ResultCallback;

import java.util.UUID;

/**
 * The tag a user quotes to support: made at random once per install and kept in the preferences.
 */
public class SupportTags {
	private static final String KEY = "com.ixneren.supporttag";

	/**
	 * Reads (or makes) the tag off the main thread and hands it to the callback on the main thread.
	 */
	public static void fetch(final Activity activity, final ResultCallback<String> callback) {
		final Context context = activity.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				final String tag = getTag(context);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(tag);
					}
				});
			}
		}.start();
	}

	private static synchronized String getTag(Context context) {
		Prefs prefs = PrefsFactory.get(context);
		String tag = prefs.getString(KEY, null);
		if (tag == null) {
			tag = UUID.randomUUID().toString().substring(0, 8);
			prefs.putString(KEY, tag);
			prefs.commit();
		}
		return tag;
	}
}
