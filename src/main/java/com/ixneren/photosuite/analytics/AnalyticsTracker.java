/*
 * Sends each analytics event to Google Analytics and to Firebase through AnalyticsLogger, from one
 * lazily created instance. logEvent splits its values into an action and a label, sends them as a
 * GA event through trackEvent and sendEvent, and passes the same pair as Firebase parameters.
 * Activity start and stop are forwarded to GA.
 */
package com.ixneren.photosuite.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixneren.common.Sizes;
import com.ixneren.common.android.Analytics;
import com.ixneren.common.android.AnalyticsLogger;
import com.ixneren.common.android.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends tracking events to GA, and each logged event to Firebase too
 *
 */
public class AnalyticsTracker implements Analytics {

	private static final String TAG = AnalyticsTracker.class.getSimpleName();
	private final Tracker tracker;
    private final Context appContext;
    private final AnalyticsLogger firebaseLogger;
	private static AnalyticsTracker instance;

    /**
     * Created on the first call; later calls return the same tracker whatever context is passed.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance== null) {
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

	private AnalyticsTracker(Context context) {
        // Keeps the application context so the singleton holds no Activity.
        appContext = context.getApplicationContext();

		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		tracker = ga.newTracker("UA-XXXXXXXX-X");
		// Turns on advertising-ID collection for this tracker's hits.
		tracker.enableAdvertisingIdCollection(true);
        // Disable GA auto-exception reporting
        tracker.enableExceptionReporting(false);
        firebaseLogger = new AnalyticsLogger(appContext);
	}

	public void trackEvent(String category, String action, String label) {
        sendEvent(appContext, tracker, category, action, label, null);
	}

    @Override
    public void logEvent(String event) {
        logEvent(event, new String[0]);
    }

    @Override
    public void logEvent(String event, String value) {
        logEvent(event, new String[]{value});
    }

    /**
     * The values become the GA action and label, and the Firebase parameters of the same names.
     */
    @Override
    public void logEvent(String event, String[] values) {
        // Only the first two values are used; more are ignored. Example: logEvent("share",
        // {"mail"}) sends category share with action mail and no label, and Firebase gets only
        // action=mail; an empty array sends the category alone.
        String action = values.length > 0 ? values[0] : null;
        String label = values.length > 1 ? values[1] : null;
        trackEvent(event, action, label);
        Map<String, String> params = new HashMap<>();
        if (action != null) {
            params.put("action", action);
        }
        if (label != null) {
            params.put("label", label);
        }
        firebaseLogger.logEventWithParams(event, params);
    }

    @Override
    public void onActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    /**
     * value is always null from trackEvent, so no numeric value is set; any Throwable while
     * building or sending is logged here and not passed to the caller.
     */
    private static void sendEvent(Context context, final Tracker tracker, String category, String action, String label, Long value) {
        try {
            if (tracker != null) {
                AppLog.info(TAG, String.format("tracking: %s %s %s %s", category, Sizes.toDisplayString(action), Sizes.toDisplayString(label), value == null ? "" : value));

                HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
                b.setCategory(category);
                // A null action or label is left unset on the hit.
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
                AppLog.reportError("Tracker is null. One must be set before using GA");
            }
        } catch (Throwable t) {
            AppLog.logException(TAG, "GA throw exception ", t);
        }
    }

}
