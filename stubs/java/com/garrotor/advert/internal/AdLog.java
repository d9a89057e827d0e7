// Stand-in for the ad SDK's log (com.garrotor.advert, not rebuilt): writes to the Android log.
package com.garrotor.advert.internal;

import android.util.Log;

public final class AdLog {
    private static final String TAG = "AdSdk";

    private AdLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String message, Exception e) {
        Log.w(TAG, message, e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
