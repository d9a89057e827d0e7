// Stand-in for the ad SDK's video host type (com.garrotor.advert, not rebuilt): the ad view that a
// VideoChromeClient plays HTML5 video for, which hands out its contexts and services.
package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.content.Context;

public interface VideoHost {
    Object getSystemService(String name);

    Context getActivityContext();

    Context getHostContext();

    Context getContext();

    void attachContext(Activity activity);
}
