// Stand-in for the ad SDK's kinds of AdActivity screen (com.garrotor.advert, not rebuilt).
package com.garrotor.advert.internal;

public enum AdActivityType {
    FULLSCREEN_VIDEO
}
