/*
 * Static reads and writes of app settings through one SharedPreferences instance and one editor
 * that are kept for the life of the process. init must run first; until it does, both fields are
 * null and every method throws NullPointerException. Setters only stage values in the shared
 * editor, while getters read the stored preferences, so a staged value cannot be read back until
 * apply, commit, save or remove writes it.
 */
package com.valteno.android.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The app's preference store: the default SharedPreferences with one shared editor.
 * Setters take the value first and the key second, as pushlib's PreferenceStore does.
 */
public class WDTPrefs {
    static SharedPreferences prefs = null;
    /**
     * Reused for every write, so one apply writes all values staged since the last write,
     * whichever caller staged them.
     */
    static SharedPreferences.Editor editor;

    // Binds the preferences of the application that is given.
    @SuppressLint("CommitPrefEdits")
    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    /**
     * apply and save write in the background; commit writes before it returns, and its success
     * flag is dropped.
     */
    public static void apply() {
        editor.apply();
    }
    public static void commit() {
        editor.commit();
    }
    public static void save() {
        editor.apply();
    }

    public static boolean containsKey(String key) {
        return prefs.contains(key);
    }
    public static boolean hasKey(String key) {
        return containsKey(key);
    }
    /**
     * Applies at once, which also writes every value that other setters have staged in the shared
     * editor.
     */
    public static void remove(String key) {
        editor.remove(key).apply();
    }

    // Returns null when the key is absent.
    public static String stringForKey(String key) {
        return prefs.getString(key, null);
    }
    public static boolean booleanForKey(String key) {
        return prefs.getBoolean(key, false);
    }
    /**
     * intForKey with a default, intForKeyOrDefault, and the paired setters below are aliases that
     * behave identically.
     */
    public static boolean booleanForKeyOrDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
    public static int intForKey(String key) {
        return prefs.getInt(key, 0);
    }
    public static int intForKey(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
    public static int intForKeyOrDefault(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
    public static float floatForKey(String key) {
        return prefs.getFloat(key, 0f);
    }
    // Doubles are kept as their raw bits so that they round-trip exactly.
    public static double doubleForKey(String key) {
        // An absent key reads as the bits 0, which is 0.0.
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }
    public static JsonObject jsonObjectForKey(String key) {
        JsonElement json = jsonForKey(key);
        return (json != null && json.isJsonObject()) ? json.getAsJsonObject() : null;
    }
    public static JsonArray jsonArrayForKey(String key) {
        JsonElement json = jsonForKey(key);
        return (json != null && json.isJsonArray()) ? json.getAsJsonArray() : null;
    }
    private static JsonElement jsonForKey(String key) {
        String text = stringForKey(key);
        try {
            return (text != null) ? JsonParser.parseString(text) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
    /**
     * Reverses setEncoded: the text is read as Base64 without line breaks, and the decoded bytes
     * become a String in the platform's default charset.
     */
    public static String getDecrypted(String key) {
        String encoded = stringForKey(key);
        return (encoded != null) ? new String(Base64.decode(encoded, Base64.NO_WRAP)) : null;
    }

    public static void setString(String value, String key) {
        editor.putString(key, value);
    }
    public static void setStringForKey(String value, String key) {
        setString(value, key);
    }
    public static void setBoolean(boolean value, String key) {
        editor.putBoolean(key, value);
    }
    public static void setBooleanForKey(boolean value, String key) {
        setBoolean(value, key);
    }
    public static void setInt(int value, String key) {
        editor.putInt(key, value);
    }
    public static void setIntForKey(int value, String key) {
        setInt(value, key);
    }
    public static void setFloat(float value, String key) {
        editor.putFloat(key, value);
    }
    public static void setFloatForKey(float value, String key) {
        setFloat(value, key);
    }
    public static void setDouble(double value, String key) {
        editor.putLong(key, Double.doubleToRawLongBits(value));
    }
    public static void setDoubleForKey(double value, String key) {
        setDouble(value, key);
    }
    public static void setJsonObject(JsonObject value, String key) {
        // A null value is passed to putString as null, which the editor treats as removing the
        // key.
        setString((value != null) ? value.toString() : null, key);
    }
    public static void setJsonArray(JsonArray value, String key) {
        setString((value != null) ? value.toString() : null, key);
    }
    public static void setEncoded(String value, String key) {
        setString((value != null) ? Base64.encodeToString(value.getBytes(), Base64.NO_WRAP) : null, key);
    }
}
