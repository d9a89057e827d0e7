// Stand-in for the ad SDK's video view cleanup (com.garrotor.advert, not rebuilt): a surface
// that held the video is hidden once it leaves fullscreen.
package com.garrotor.advert.internal.video;

import android.view.View;

public final class VideoViewCleaner {
    private VideoViewCleaner() {
    }

    public static void release(View view) {
        view.setVisibility(View.GONE);
    }
}
