/*
 * Application object that starts the app's services at launch and answers the push library with
 * subscription types and saved locations. onCreate sets the build flags, loads the alert key, then
 * starts push, subscriptions, speech and the screen-size flag. getTypes, getLocations and
 * onSetupComplete draw on the subscription and location singletons. Foreground and background
 * events go to analytics.
 */
package com.valteno.android.weatherradio.application;

import android.content.Context;
import android.content.res.Configuration;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.audio.SpeechHelper;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.weatherradio.MWRMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.Logger;
import unnamed.PrefsHelper;
import unnamed.SubscriptionManager;

public class MWRApplication extends WDTBaseApplication
		implements PushManager2.PushListener
{
	private static boolean smallScreen;

	/**
	 * Builds "/data/data/<package>/", the app's data folder; for example the package a.b.c gives
	 * "/data/data/a.b.c/".
	 */
	public static String getDatabasePath()
	{
        return String.format("/data/data/%s/", WDTBaseApplication.getInstance().getPackageName());

	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppConfig.initFlags();

		// Do this after initFlags.  This is dependent on initFlags.
		AppConfig.loadAlertApiKey();

		PrefsHelper.onAppVersionChanged(this);

		//init push service
		PushManager2.getInstance().init((Context) this);

		// The result is dropped; the call only makes sure the subscription singleton exists before
		// anything else uses it.
		SubscriptionManager.getInstance();

		SpeechHelper.getInstance().init(this);

		initScreenSize();

		Logger.enableStrictMode();
	}

	@Override
	public Class<?> getMainActivityClass()
	{
		return MWRMainActivity.class;
	}

	@Override
	public void onAppForeground()
	{
		super.onAppForeground();
		AnalyticsTracker.getInstance().activityStarted(this);
	}

	@Override
	public void onAppBackground()
	{
		super.onAppBackground();
		AnalyticsTracker.getInstance().activityStopped(this);
	}

	/**
	 * Returns the flag set in initScreenSize, which stays false until onCreate has run.
	 */
	public static boolean isSmallScreen()
	{
		return smallScreen;
	}

	private void initScreenSize()
	{
		int screenLayout = this.getResources().getConfiguration().screenLayout &
		Configuration.SCREENLAYOUT_SIZE_MASK;

		// Undefined, small and normal sizes count as a small screen
		smallScreen = screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

    @Override
    public List<String> getTypes() {
        // With default notifications present, the result is their intersection with the local
        // subscriptions, deduplicated and in HashSet order. For example, defaults [a, b, c] and
        // local [b, c, d] give [b, c] in some order. With no defaults, the local list itself is
        // returned.
        List<String> subscriptions = unnamed.AppConfig.getInstance().getDefaultNotifications();
        List<String>localSubscriptions = SubscriptionManager.getInstance().getSubscriptions();
        if (subscriptions == null || subscriptions.size() == 0) {
            subscriptions = localSubscriptions;
        } else {
            HashSet<String> dedupedItems = new HashSet<>(subscriptions);
            dedupedItems.retainAll(localSubscriptions);
            subscriptions = new ArrayList<>(dedupedItems);
        }
        return subscriptions;
    }

    @Override
    public List<HashMap<String, Object>> getLocations() {
        // Each saved location becomes one map, in the order LocationManager2 returns them; no
        // locations gives an empty list.
        List<WDTLocation> locations = LocationManager2.getInstance().getLocations();

        List<HashMap<String, Object>> listOfMaps = new ArrayList<>();
        for (WDTLocation loc : locations) {
            listOfMaps.add(WDTLocation.toMap(loc));
        }
        return listOfMaps;
    }

    @Override
    public void onSetupComplete() {
        // Runs the location sync with the server once setup reports completion.
        LocationManager2.getInstance().syncWithServer();
    }
}
