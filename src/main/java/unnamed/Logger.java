package unnamed;

import android.os.StrictMode;
import android.util.Log;

/**
 * The app's log: a thin wrapper on android.util.Log under one tag.
 */
public class Logger {
    /**
     * Every method but debugTagged logs under this tag, so one logcat filter shows the whole app
     * log.
     */
    private static final String TAG = "WeatherRadio";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs under the caller's own tag instead of the shared one.
     */
    public static void debugTagged(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    // Strict mode only in debug builds: it reports disk and network use on the main thread.
    public static void enableStrictMode() {
        if (BuildFlags.debugMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }
}
