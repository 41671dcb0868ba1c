package com.ixneren.common.android.photoshoot;

import android.content.Context;

import com.ixneren.common.android.config.Config;
import com.ixneren.common.android.config.ConfigStore;

public class PhotoshootSettings2 {
	private static PhotoshootSettings2 instance;
	private boolean processingEnabled;
	private boolean spnEnabled;

	private PhotoshootSettings2(Context context) {
		Config prefs = ConfigStore.get(context);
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
