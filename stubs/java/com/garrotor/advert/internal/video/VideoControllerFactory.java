// Stand-in for the ad SDK's factory of fullscreen video handlers (com.garrotor.advert, not
// rebuilt): the legacy handler for WebViews of API 11-18, the chromium one from API 19.
package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.os.Build;

public final class VideoControllerFactory {
    private VideoControllerFactory() {
    }

    public static VideoViewHandler create(VideoChromeClient client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new ModernVideoHandler(client);
        }
        return new LegacyVideoHandler(client);
    }

    public static VideoController create(Activity activity, VideoChromeClient client) {
        return new VideoController(client);
    }
}
