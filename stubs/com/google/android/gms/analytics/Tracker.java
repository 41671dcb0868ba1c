// A stand-in for Google Analytics' com.google.android.gms.analytics.Tracker, which can't be had here: it accepts
// the calls the app makes and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
	}
}
