package com.ixneren.common.android;

import android.content.Intent;

/**
 * What an intent tells about a launch: whether a notification started it, and from which source.
 */
public class NotificationLaunchInfo {
	private static final String EXTRA_FROM_NOTIFICATION = "com.ixneren.fromNotification";
	private static final String EXTRA_SOURCE = "com.ixneren.launchSource";

	private final Intent intent;

	public NotificationLaunchInfo(Intent intent) {
		this.intent = intent;
	}

	public static void markFromNotification(Intent intent) {
		intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
	}

	public boolean isFromNotification() {
		return intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
	}

	public void setSource(String source) {
		intent.putExtra(EXTRA_SOURCE, source);
	}
}
