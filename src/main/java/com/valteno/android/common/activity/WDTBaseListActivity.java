package com.valteno.android.common.activity;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base list activity class. Used to wrap the activity lifecycle delegate implementations.
 * 
 * @see ActivityLifecycleDelegate
 */
public class WDTBaseListActivity extends ListActivity {

    ActivityLifecycleDelegate lifecycleDelegate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate must exist before onStart, which dereferences it without a null check.
        lifecycleDelegate = new ActivityLifecycleDelegate(this);
        lifecycleDelegate.handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();

        lifecycleDelegate.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        lifecycleDelegate.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        lifecycleDelegate.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        lifecycleDelegate.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        lifecycleDelegate.destroy();
    }


    /**
     * ListActivity has no onActivityResult forwarding here, so Play Services result handling does
     * not reach the delegate for list screens.
     */
    @Override
    public void onBackPressed() {
        if (!lifecycleDelegate.handleBackPressed()) {
            super.onBackPressed();
        }
    }

}
