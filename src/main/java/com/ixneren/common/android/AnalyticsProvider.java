/*
 * Holds one Analytics instance for the whole process; setAnalytics must run before getAnalytics,
 * which passes AppLog.check whether one was set.
 */
package com.ixneren.common.android;

public class AnalyticsProvider {
    private static Analytics analytics = null;
    
    public static Analytics getAnalytics() {
        AppLog.check(analytics != null, "You must call AnalyticsFactory.setAnalytics() first.");
        return analytics;
    }
    
    public static void setAnalytics(Analytics anAnalytics) {
        analytics = anAnalytics;
    }

}
