/*
 * Sends named events to Firebase Analytics, either with no parameters or with string parameters
 * copied from a map.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class AnalyticsLogger {
  private FirebaseAnalytics firebaseAnalytics;

  public AnalyticsLogger(Context context) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }

  public void logEvent(String eventName) {
    firebaseAnalytics.logEvent(eventName, Bundle.EMPTY);
  }

  public void logEventWithParams(String eventName, Map<String, String> params) {
    // Sized to the map and filled with each entry as a string value under its key.
    Bundle bundle = new Bundle(params.size());
    for (String key : params.keySet()) {
      bundle.putString(key, params.get(key));
    }

    firebaseAnalytics.logEvent(eventName, bundle);
  }
}
