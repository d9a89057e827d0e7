// Stand-in for the ad SDK's advertising id lookup (com.garrotor.advert, not rebuilt). The id comes
// from the Play services app, which is not here, so there is none: null, as callers allow.
package com.garrotor.advert.internal;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingInfoFetcher {
    public AdvertisingIdClient.Info getInfo(Context context) {
        return null;
    }
}
