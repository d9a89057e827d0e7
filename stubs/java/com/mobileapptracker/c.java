// Stand-in for the MobileAppTracker SDK's tracker, named "c" as the app calls it: made with the
// advertiser id and conversion key, a() measures a session. Sends nothing.
package com.mobileapptracker;

import android.content.Context;

public class c {
    private final String advertiserId;
    private final String conversionKey;
    private int sessions;

    public c(Context context, String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public synchronized void a() {
        sessions++;
    }
}
