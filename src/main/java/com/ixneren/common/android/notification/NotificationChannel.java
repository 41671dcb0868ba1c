package com.ixneren.common.android.notification;

/**
 * The app's notification channels. Each channel shows one notification at a time, under its own id.
 */
public enum NotificationChannel {
	TYPE_CONTENT,
	TYPE_PHOTOSHOOT;

	public int getNotificationId() {
		return ordinal() + 1;
	}
}
