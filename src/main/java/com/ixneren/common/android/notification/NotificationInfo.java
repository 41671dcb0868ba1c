package com.ixneren.common.android.notification;

import android.content.Intent;

/**
 * What a notification shows and what it opens: a title, a text, an image file and the intent to
 * start, with the activity whose parent stack goes under it.
 */
public class NotificationInfo {
	private String title;
	private String text;
	private String imagePath;
	private Integer imageResource;
	private Intent intent;
	private Class parentActivity;

	public NotificationInfo(String title, String text, String imagePath, Intent intent, Class parentActivity) {
		this.title = title;
		this.text = text;
		this.imagePath = imagePath;
		this.intent = intent;
		this.parentActivity = parentActivity;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * @return the drawable shown instead of an image file, or null
	 */
	public Integer getImageResource() {
		return imageResource;
	}

	public Intent getIntent() {
		return intent;
	}

	public Class getParentActivity() {
		return parentActivity;
	}
}
