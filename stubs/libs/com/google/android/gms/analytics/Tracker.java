// Stand-in for the Google Analytics SDK class of the same name: records the hits it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracker that keeps every sent hit in memory instead of sending it.
 */
public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> params) {
        sentHits.add(new HashMap<String, String>(params));
    }

    /** Test hook: the id given to newTracker. */
    public String getTrackingId() {
        return trackingId;
    }

    /** Test hook: a copy of the hits sent so far. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }
}
