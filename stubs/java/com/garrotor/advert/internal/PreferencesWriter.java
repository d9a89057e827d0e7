// Stand-in for the ad SDK's preference writer (com.garrotor.advert, not rebuilt): one value into a
// named SharedPreferences file.
package com.garrotor.advert.internal;

import android.content.Context;

public final class PreferencesWriter {
    private PreferencesWriter() {
    }

    public static void putBoolean(Context context, String prefsName, String key, boolean value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static void putLong(Context context, String prefsName, String key, long value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }
}
