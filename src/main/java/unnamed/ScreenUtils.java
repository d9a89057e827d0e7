/*
 * Caches the display's metrics and a tablet flag once init has run, and gives a per-install device
 * id and a model string. The getters read static state that init fills, so they return zero or
 * false until init is called with a context and a window manager, and a later init overwrites that
 * state.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valteno.android.common.prefs.WDTPrefs;

import java.util.UUID;

public class ScreenUtils {
    private static DisplayMetrics metrics = new DisplayMetrics();
    private static boolean tablet;

    public static void init(Context context, WindowManager windowManager) {
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large layouts both count as tablets, since the masked size bits are
        // compared with >=.
        tablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float getDensity() {
        return metrics.density;
    }

    public static int getScreenHeight() {
        return metrics.heightPixels;
    }

    public static boolean isTablet() {
        return tablet;
    }

    // A random id made on first use and kept in the preferences.
    public static String getDeviceUuid() {
        String uuid = WDTPrefs.stringForKey("deviceUuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            WDTPrefs.setString(uuid, "deviceUuid");
            WDTPrefs.apply();
        }
        return uuid;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
