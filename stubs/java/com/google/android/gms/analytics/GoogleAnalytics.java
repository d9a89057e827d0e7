// Stand-in for Google Analytics (Play services com.google.android.gms.analytics.GoogleAnalytics),
// which is not served outside Google's repository. Sends nothing: it keeps every hit its trackers
// are sent, in order, so that a test can read them.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * Empty here; the real call sends a screen view for each activity started.
     */
    public void enableAutoActivityReports(Application application) {
    }

    /** The hits sent so far, each with its tracker's id under "&tid". */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }

    synchronized void record(Map<String, String> hit) {
        hits.add(hit);
    }
}
