package com.ixneren.common.android.result;

import android.content.Intent;

import com.ixneren.common.android.notification.NotificationInfo;

/**
 * What a PhotoshootListener makes of the photoshoots it is handed: the notification to show.
 */
public class DetectionResponse extends NotificationInfo {

	public DetectionResponse(String title, String text, String imagePath, Intent intent, Class parentActivity) {
		super(title, text, imagePath, intent, parentActivity);
	}
}
