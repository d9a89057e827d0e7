// Stand-in for the ad SDK's activity (com.garrotor.advert, an ad service that is not rebuilt): it
// hosts the AdActivityBase delegate its intent names (the fullscreen HTML5 video) and forwards its
// lifecycle to it. Intent data is an object, not parcelable, so it is kept here until the activity
// takes it.
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrotor.advert.internal.AdActivityBase;
import com.garrotor.advert.internal.AdActivityType;
import com.garrotor.advert.internal.video.FullscreenVideoActivity;

import java.util.HashMap;
import java.util.Map;

public class AdActivity extends Activity {
    private static final String EXTRA_TYPE = "adActivityType";
    private static final String EXTRA_DATA = "adActivityData";
    private static final Map<Integer, Object> pendingData = new HashMap<Integer, Object>();
    private static int lastDataId;

    private AdActivityBase delegate;

    public static Intent createIntent(Context context, AdActivityType type, Object data, boolean newTask) {
        Intent intent = new Intent(context, AdActivity.class);
        intent.putExtra(EXTRA_TYPE, type.name());
        synchronized (pendingData) {
            pendingData.put(++lastDataId, data);
            intent.putExtra(EXTRA_DATA, lastDataId);
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object data;
        synchronized (pendingData) {
            data = pendingData.remove(getIntent().getIntExtra(EXTRA_DATA, 0));
        }
        if (AdActivityType.FULLSCREEN_VIDEO.name().equals(getIntent().getStringExtra(EXTRA_TYPE))) {
            delegate = new FullscreenVideoActivity();
            delegate.attach(this, data);
            delegate.onCreate(savedInstanceState);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (delegate != null) {
            delegate.onPause();
        }
    }

    @Override
    public Object getSystemService(String name) {
        return (delegate != null) ? delegate.getSystemService(name) : super.getSystemService(name);
    }

    /** The activity's own service, for the delegate. */
    public Object getActivitySystemService(String name) {
        return super.getSystemService(name);
    }
}
