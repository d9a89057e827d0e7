// Stand-in for the ad SDK's fullscreen listener type (com.garrotor.advert, not rebuilt).
package com.garrotor.advert.internal.video;

public interface FullscreenListener {
    void onEnterFullscreen();

    void onExitFullscreen();
}
