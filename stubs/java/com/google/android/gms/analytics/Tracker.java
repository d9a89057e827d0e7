// Stand-in for Google Analytics' Tracker (Play services): a hit sent is recorded by the
// GoogleAnalytics stand-in, with the tracker's id, instead of going to the network.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        analytics.record(hit);
    }
}
