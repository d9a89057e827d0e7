// Stand-in for the ad SDK's fullscreen video handler type (com.garrotor.advert, not rebuilt),
// implemented by LegacyVideoHandler and ModernVideoHandler.
package com.garrotor.advert.internal.video;

import android.view.View;
import android.webkit.WebChromeClient;

public interface VideoViewHandler {
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void hideCustomView();

    boolean addFullscreenView(FullscreenVideoActivity activity);

    void removeFullscreenView();

    void pauseFullscreenView();

    void showMediaControls();
}
