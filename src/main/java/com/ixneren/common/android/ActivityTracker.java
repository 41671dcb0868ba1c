package com.ixneren.common.android;

import android.app.Activity;

/**
 * Notes the screens opened in the log that goes with error reports.
 */
public class ActivityTracker {
	private static final ActivityTracker instance = new ActivityTracker();

	public static ActivityTracker getInstance() {
		return instance;
	}

	public void onActivityCreated(Activity activity) {
		ErrorReporter.getInstance().log("Created " + activity.getClass().getSimpleName());
	}
}
