package com.ixneren.photosuite;

import android.app.Application;

import com.ixneren.common.android.RemoteConfig;

/**
 * The app's Application (named in the manifest): makes the one-time set-up calls the rest of the
 * code expects to have run before any screen starts.
 */
public class PhotosuiteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppPreferences.upgradeOldPrefs(this);
		RemoteConfig.getInstance().setDefaults(AppPreferences.getDefaultRemoteConfig());
	}
}
