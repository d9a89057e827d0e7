package com.valteno.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;

/**
 * Base activity class. Used to wrap the activity lifecycle delegate implementations.
 * 
 * @see ActivityLifecycleDelegate
 */
public abstract class WDTBaseFragmentActivity extends AppCompatActivity implements AppCompatCallback {

    private ActivityLifecycleDelegate lifecycleDelegate;


    /**
     * Kept as a plain pass-through so subclasses such as WDTBaseTabActivity can extend it and call
     * super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same wiring as WDTBaseActivity; subclasses overriding lifecycle methods must call super
        // or the delegate misses the event.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        lifecycleDelegate.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when the delegate does not consume the press.
        if (!lifecycleDelegate.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Required by AppCompatCallback; action mode start and finish are deliberately ignored here.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }
}
