/*
 * Reads two boolean remote flags, both defaulting to true, into a lazily created singleton. The
 * values are read once, on the first getInstance call, and do not change after that for the life
 * of the process.
 */
package com.ixneren.common.android.photoshoot;

import android.content.Context;

import com.ixneren.common.android.RemoteConfig;

public class PhotoshootRemoteSettings {
	private static PhotoshootRemoteSettings instance;
	private boolean processingEnabled;
	private boolean spnEnabled;

	private PhotoshootRemoteSettings(Context context) {
		RemoteConfig prefs = RemoteConfig.getInstance();
		processingEnabled = prefs.getBoolean("com.ixneren.photoshoot.epp", true);
		spnEnabled = prefs.getBoolean("com.ixneren.photoshoot.spn", true);
	}

	public static PhotoshootRemoteSettings getInstance(Context context) {
		// This check is not synchronized.
		if (instance == null) {
			// The application context is passed rather than the caller's context.
			instance = new PhotoshootRemoteSettings(context.getApplicationContext());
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
