package com.ixneren.common.android;

import android.content.Context;

/**
 * Notes user events (shares, notifications shown, ratings) in the log that goes with error reports.
 */
public class EventTracker {
	private static final EventTracker instance = new EventTracker();

	public static EventTracker getInstance() {
		return instance;
	}

	public void track(String what, String type) {
		trackEvent(null, what, type, null);
	}

	public void trackEvent(Context context, String category, String action, String label) {
		ErrorReporter.getInstance().log("Event " + category + " " + action + (label != null ? " " + label : ""));
	}

	public void trackRating(Context context, int rating, String where) {
		trackEvent(context, "rating", where, Integer.toString(rating));
	}
}
