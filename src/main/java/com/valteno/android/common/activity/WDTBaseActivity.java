package com.valteno.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity class. Used to wrap the activity lifecycle delegate implementations.
 * 
 * @see ActivityLifecycleDelegate
 */
public abstract class WDTBaseActivity extends AppCompatActivity {

    ActivityLifecycleDelegate lifecycleDelegate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than at declaration so the delegate holds this activity; every later
        // lifecycle callback assumes onCreate ran first.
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

        // Called after super.onStop(), so the state service is unbound once the activity is
        // already stopped.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        lifecycleDelegate.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The delegate gets first refusal; default back handling runs only when it returns false.
        if (!lifecycleDelegate.handleBackPressed()) {
            super.onBackPressed();
        }
    }

}
