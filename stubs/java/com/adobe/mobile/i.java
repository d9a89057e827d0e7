// Stand-in for the Adobe (Omniture) mobile analytics SDK's lifecycle entry points, named "i" and
// "a" as the app calls them: a(Context) starts collecting for a context, a() pauses. Sends nothing.
package com.adobe.mobile;

import android.content.Context;

public final class i {
    private static Context context;

    private i() {
    }

    public static synchronized void a(Context collecting) {
        context = collecting;
    }

    public static synchronized void a() {
        context = null;
    }
}
