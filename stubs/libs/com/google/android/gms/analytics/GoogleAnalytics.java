// Stand-in for the Google Analytics SDK class of the same name: hands out in-memory trackers.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Process-wide analytics entry point.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
