/*
 * Static helpers that compare the running platform's SDK level with fixed API levels. For two view
 * calls whose method names changed at API 16 (Jelly Bean), they choose the call that exists on the
 * device. One helper also forces a class to load by name.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public final class AndroidVersionUtils {

    private static Map<String, Tag> tags = new HashMap<String, Tag>();

    public static void preloadAsyncTask() {
        // Preload the AsyncTask class
        try {
            // Class.forName loads and initializes the class on the calling thread. If the class
            // cannot be found, the exception is ignored and nothing happens.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isHoneycombMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeLayoutListener(ViewTreeObserver observer,
                                            ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (isJellyBeanOrLater()) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setImageAlphaCompat(ImageView image, int alpha) {
        if (isJellyBeanOrLater()) {
            image.setImageAlpha(alpha);
        } else {
            image.setAlpha(alpha);
        }
    }

    public interface Tag {

    }

}
