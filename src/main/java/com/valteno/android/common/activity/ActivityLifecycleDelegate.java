package com.valteno.android.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valteno.android.common.application.StateServiceConnection;
import com.valteno.android.common.licensing.LicenseChecker;

import java.lang.ref.WeakReference;

import unnamed.AdManager2;
import unnamed.AnalyticsManager;
import unnamed.AppConfig;

/**
 * This is an activity lifecycle delegate which allows implementation of generic functionality without using
 * an entire activity base class for it.
 *
 */
@SuppressLint("Registered")
public class ActivityLifecycleDelegate {

    /**
     * Request code passed to the Play Services error dialog; handleActivityResult matches results
     * against it.
     */
    private final static int PLAY_SERVICES_ACTION_REQUEST = 9000;

    /**
     * Weak so the delegate never keeps a finished activity reachable; every method checks for null
     * before use.
     */
    protected final WeakReference<Activity> activityRef;
    private StateServiceConnection stateServiceConnection;


    public static void checkPlayServices(Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            // Recoverable errors show the resolution dialog, whose result returns through
            // handleActivityResult; any other failure ends the activity.
            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_ACTION_REQUEST).show();
            } else {
                Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    public static void handlePlayServicesResult(Activity activity, int resultCode) {
        // Only cancellation finishes the activity; any other result code is accepted.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(activity, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public ActivityLifecycleDelegate(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        stateServiceConnection = new StateServiceConnection();
    }

    public void handleIntent(Intent intent) {
        Activity activity = activityRef.get();
        if (activity != null) {
            AnalyticsManager analytics = AnalyticsManager.getInstance();
            analytics.onCreate(activity);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Start/Stop Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void start() {
        Activity activity = activityRef.get();
        if (activity != null) {
            AnalyticsManager analytics = AnalyticsManager.getInstance();
        	analytics.onStart(activity);
            // Each started activity binds the state service; while at least one binding exists the
            // service stays created, which is how foreground state is detected.
            stateServiceConnection.bindStateService(activity);
        }
    }

    public void stop() {
        Activity activity = activityRef.get();
        if (activity != null) {
            // Unbind before notifying the tracker, mirroring start in reverse order.
            stateServiceConnection.unbindStateService(activity);
        	AnalyticsManager analytics = AnalyticsManager.getInstance();
        	analytics.onStop(activity);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Pause/Resume Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public void pause() {
       // Unlike the other callbacks this runs even if the activity has already been collected.
       AdManager2.getInstance().onPause();
   }
    public void resume() {
        Activity activity = activityRef.get();
    	if (activity != null) {
            AdManager2.getInstance().onResume();
    		AnalyticsManager analytics = AnalyticsManager.getInstance();
            if(analytics.isFacebookEnabled()) {
                AppEventsLogger.activateApp(activity, AppConfig.getInstance().getPackageName());
            }
    		// Runs on every resume, so a missing Play Services install is rechecked each time the
    		// screen returns.
    		checkPlayServices(activity);
        
            LicenseChecker.checkLicense(activity);
		} 
        
        
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Destroy Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void destroy() {

        // Singletons are released on every activity destroy, not only the last one.
        AdManager2.getInstance().onDestroy();
        LicenseChecker.release();
        Activity activity = activityRef.get();
        if (activity != null) {
            // Starts from the root view so the whole window hierarchy is detached.
            releaseViews(activity.getWindow().getDecorView().getRootView());
            System.gc();
        }
    }


    /* Releases all these views for GC, keeping ad views attached. */
    private void releaseViews(View v) {
        // Clearing the drawable callback breaks the drawable-to-view reference so views can be
        // collected.
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        // AdapterView children are skipped because AdapterView does not support removeView.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                releaseViews(vg.getChildAt(i));
            }

            // Walk backwards so removing a child doesn't skip the next one
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
            	View childView = vg.getChildAt(i);
                // AdView children stay attached; every other child is removed.
                if(childView instanceof AdView) {
                }else {
                	vg.removeView(childView);
                }
            }
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Commonly used listeners/triggers in the lifecycle
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean handleBackPressed() {
        // Always false, so back presses currently fall through to the default behaviour.
        return false;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PLAY_SERVICES_ACTION_REQUEST:
                Activity activity = activityRef.get();
                if (activity != null) {
                    handlePlayServicesResult(activity, resultCode);
                }
                break;
            default:
                break;
        }
    }
}
