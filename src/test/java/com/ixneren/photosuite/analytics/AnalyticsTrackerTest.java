/*
 * Checks that events logged through AnalyticsProvider's shared analytics reach the app's tracker,
 * observed through the lines it writes to the log under the AnalyticsTracker tag.
 */
package com.ixneren.photosuite.analytics;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.ixneren.common.android.AnalyticsProvider;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

	/**
	 * Matches by prefix, so a line may carry more after the expected text.
	 */
	private static boolean tracked(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker")) {
			if (item.msg.startsWith(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void eventsReachTheAppsTracker() {
		// The Application hands out the app's tracker; an event's values become its action and label.
		AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"rate", "GOOD"});
		AnalyticsProvider.getAnalytics().logEvent("shareUsing", "mail");
		AnalyticsProvider.getAnalytics().logEvent("discoverPlayTabSelected");
		// The event name and each value are joined by single spaces after "tracking: ".
		assertTrue(tracked("tracking: galleryItemClicked rate GOOD"));
		assertTrue(tracked("tracking: shareUsing mail"));
		assertTrue(tracked("tracking: discoverPlayTabSelected"));
	}
}
