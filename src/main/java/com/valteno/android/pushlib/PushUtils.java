/*
 * Static helpers shared by the push classes: resource lookup by name, a lazily created main-thread
 * Handler, string emptiness tests, URL encoding and joining.
 */
package com.valteno.android.pushlib;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

class PushUtils {
    /**
     * Base delay in milliseconds. Callers scale it, e.g. times 30 for a 30 000 ms retry delay.
     */
    static int baseDelay = 1000;

    private static Handler mainHandler = null;

    static String getPackageName(Context context) {
        return (context != null) ? context.getPackageName() : null;
    }
    // Returns the string resource with the given name, or the name itself if there is none.
    static String getStringResource(Context context, String name) {
        String value = null;
        if (context != null && name != null) {
            value = name;
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(name, "string", context.getPackageName());
            if (resourceId > 0) {
                value = resources.getString(resourceId);
            }
        }
        return value;
    }
    static String[] getStringArrayResource(Context context, String name) {
        String[] values = null;
        if (context != null && name != null) {
            Resources resources = context.getResources();
            // Unlike getStringResource, a missing array yields null rather than a fallback value,
            // as do a null context or name.
            int resourceId = resources.getIdentifier(name, "array", context.getPackageName());
            if (resourceId > 0) {
                values = resources.getStringArray(resourceId);
            }
        }
        return values;
    }

    static Handler getMainHandler() {
        // Created on first use and reused afterwards; work posted to it runs on the main looper.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    static boolean isNotEmpty(String str) {
        // The literal text "null" counts as empty, so a value printed from a null reference is
        // rejected. isEmpty is the exact negation.
        return (str != null && str.length() > 0 && !str.equals("null"));
    }
    static boolean isEmpty(String str) {
        return (str == null || str.length() == 0 || str.equals("null"));
    }

    static String urlEncode(String str) {
        return Uri.encode(str);
    }
    /**
     * Example: {"a","b"} with "," gives "a,b"; an empty array gives an empty string.
     */
    static String join(String[] arr, String delimeter) {
        StringBuffer buffer = new StringBuffer();
        if (arr.length > 0) {
            buffer.append(arr[0]);
            for (int i=1; i < arr.length; ++i) {
                buffer.append(delimeter);
                buffer.append(arr[i]);
            }
        }

        return buffer.toString();
    }
}
