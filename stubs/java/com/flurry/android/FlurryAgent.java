// Stand-in for the Flurry analytics SDK's FlurryAgent: keeps its settings and which contexts have
// a session open; sends nothing.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;

import java.util.HashSet;
import java.util.Set;

public final class FlurryAgent {
    private static final Set<Context> sessions = new HashSet<Context>();
    private static Criteria locationCriteria;
    private static boolean reportLocation;

    private FlurryAgent() {
    }

    public static void setLocationCriteria(Criteria criteria) {
        locationCriteria = criteria;
    }

    public static void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions.add(context);
    }

    public static synchronized void onEndSession(Context context) {
        sessions.remove(context);
    }
}
