/*
 * Static wrapper around the default shared preferences, holding one reader and one editor for the
 * whole process. init must run before any other method. Writes and removals are staged on the
 * shared editor and saved only when commit applies them.
 */
package com.valteno.android.pushlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceStore {
    static SharedPreferences.Editor editor;
    static SharedPreferences prefs = null;

    @SuppressLint("CommitPrefEdits")
    static void init(Context context){
        // Later calls are ignored, so the first context passed decides which preferences are used.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();
        }
    }
    static void commit() {
        editor.apply();
    }
    static void remove(String key) {
        editor.remove(key);
    }

    static boolean contains(String key) {
        return prefs.contains(key);
    }
    static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
    static String getString(String key) {
        return prefs.getString(key, null);
    }

    static void putString(String value, String key) {
        editor.putString(key, value);
    }

    public static int getInt(String key) {
        return prefs.getInt(key, 0);
    }
}
