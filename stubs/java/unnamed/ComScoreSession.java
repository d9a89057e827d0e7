// Stand-in for the comScore analytics SDK's session, under the name the app calls it: keeps its
// settings and whether the app is in the foreground; sends nothing.
package unnamed;

import android.content.Context;

public final class ComScoreSession {
    private static Context appContext;
    private static String c2;
    private static String c4;
    private static String secret;
    private static boolean foreground;

    private ComScoreSession() {
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setC2(String value) {
        c2 = value;
    }

    public static void setC4(String value) {
        c4 = value;
    }

    public static void setSecret(String value) {
        secret = value;
    }

    public static void onEnterForeground() {
        foreground = true;
    }

    public static void onExitForeground() {
        foreground = false;
    }
}
