package com.ixneren.common.android.usage;

import android.app.Activity;

import com.ixneren.common.android.ErrorReporter;

/**
 * Notes each use of a part of the app in the log that goes with error reports.
 */
public class UsageTracker {
	private static final UsageTracker instance = new UsageTracker();

	public static UsageTracker getInstance() {
		return instance;
	}

	public void onActivityResumed(Activity activity, UsageType type) {
		ErrorReporter.getInstance().log(type + " used in " + activity.getClass().getSimpleName());
	}
}
