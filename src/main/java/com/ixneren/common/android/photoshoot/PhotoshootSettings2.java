package com.ixneren.common.android.photoshoot;

import android.content.Context;

import com.ixneren.common.android.RemoteConfig;

public class PhotoshootSettings2 {
	private static PhotoshootSettings2 instance;
	private boolean processingEnabled;
	private boolean spnEnabled;

	private PhotoshootSettings2(Context context) {
		RemoteConfig prefs = RemoteConfig.getInstance();
		processingEnabled = prefs.getBoolean("com.ixneren.photoshoot.epp", true);
		spnEnabled = prefs.getBoolean("com.ixneren.photoshoot.spn", true);
	}

	/**
	 * Built once and cached. Later config changes aren't seen until the process restarts. The
	 * application context is kept, never the caller's.
	 */
	public static PhotoshootSettings2 getInstance(Context context) {
		if (instance == null) {
			instance = new PhotoshootSettings2(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isProcessingEnabled() {
		return processingEnabled;
	}

	public boolean isSpnEnabled() {
		return spnEnabled;
	}
}
