// Stand-in for the ad SDK's activity delegate (com.garrotor.advert, not rebuilt): the part of an
// AdActivity that a screen of the SDK implements; AdActivity forwards its lifecycle here.
package com.garrotor.advert.internal;

import android.app.Activity;
import android.os.Bundle;

import com.garrotor.advert.AdActivity;

public class AdActivityBase {
    private AdActivity activity;
    private Object intentData;

    public void attach(AdActivity activity, Object intentData) {
        this.activity = activity;
        this.intentData = intentData;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public Object getSystemService(String name) {
        return activity.getActivitySystemService(name);
    }

    public Activity getActivity() {
        return activity;
    }

    public Object getIntentData() {
        return intentData;
    }
}
