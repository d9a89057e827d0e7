// Stand-in for the support library's MultiDex (android.support.multidex): a JVM host loads every
// class from its class path, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
