package com.ixneren.photosuite.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixneren.common.Sizes;
import com.ixneren.common.android.AppLog;

/**
 * Sends tracking events to GA
 *
 */
public class AnalyticsTracker {

	private static final String TAG = AnalyticsTracker.class.getSimpleName();
	private final Tracker tracker;
    private final Context appContext;
	private static AnalyticsTracker instance;

    public static AnalyticsTracker getInstance(Context context) {
        if (instance== null) {
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

	private AnalyticsTracker(Context context) {
        // Holds the application context so the singleton does not keep an Activity alive.
        appContext = context.getApplicationContext();

		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		tracker = ga.newTracker("UA-XXXXXXXX-X");
		tracker.enableAdvertisingIdCollection(true);
        // Disable GA auto-exception reporting
        tracker.enableExceptionReporting(false);
	}

	public void trackEvent(String category, String action, String label) {
        // Events sent through this path never carry a value.
        sendEvent(appContext, tracker, category, action, label, null);
	}

    /**
     * Catches every Throwable, so tracking never throws into the caller; failures are only logged.
     */
    private static void sendEvent(Context context, final Tracker tracker, String category, String action, String label, Long value) {
        try {
            if (tracker != null) {
                AppLog.info(TAG, String.format("tracking: %s %s %s %s", category, Sizes.toDisplayString(action), Sizes.toDisplayString(label), value == null ? "" : value));

                HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
                b.setCategory(category);
                // A null action, label or value is left out of the hit rather than sent empty.
                if (action != null) {
                    b.setAction(action);
                }

                if (label != null) {
                    b.setLabel(label);
                }

                if (value != null) {
                    b.setValue(value);
                }

                tracker.send(b.build());
            } else {
                // Reported instead of thrown, and the event is dropped.
                AppLog.reportError("Tracker is null. One must be set before using GA");
            }
        } catch (Throwable t) {
            AppLog.logException(TAG, "GA throw exception ", t);
        }
    }

}
