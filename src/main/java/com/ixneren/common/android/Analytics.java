package com.ixneren.common.android;

import android.app.Activity;

/**
 * The app's analytics, handed out by AnalyticsProvider. An event carries a name and up to two values.
 */
public interface Analytics {

	void logEvent(String event);

	void logEvent(String event, String value);

	void logEvent(String event, String[] values);

	void onActivityStart(Activity activity);

	void onActivityStop(Activity activity);
}
