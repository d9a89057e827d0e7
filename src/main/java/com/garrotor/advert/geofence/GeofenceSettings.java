/*
 * Stores geofencing settings as SharedPreferences in one private file, reading each value with a
 * default when nothing is stored. Active geofencing is effectively on only when its enabled flag
 * is set and the limit-ad-tracking flag is not. setActiveGeofencingEnabled checks the location
 * permission and hands off to RefreshStateTask. That task may refresh the ad-tracking flag, at
 * most once per interval, and stores the enabled flag. On first launch, or when the effective
 * state changes, it records an ENABLE or DISABLE event and starts or stops the background service.
 * Task periods and the diagnostic-mode switch are stored and read through the same preference
 * file.
 */
package com.garrotor.advert.geofence;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.geofence.GeofenceEvent.EventType;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdvertisingInfoFetcher;
import com.garrotor.advert.internal.PermissionChecker;
import com.garrotor.advert.internal.PreferencesWriter;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * This class provides access to the private settings for geofencing. Do not change, if you
 * do not understand possible consequences
 */
public class GeofenceSettings {
    /**
     * Defaults, in milliseconds, returned by the period getters until a value is stored: 12 hours,
     * 4 hours and 15 minutes.
     */
    private static final long DEFAULT_QUERY_PERIOD = AlarmManager.INTERVAL_HALF_DAY;
    private static final long DEFAULT_SORT_PERIOD = AlarmManager.INTERVAL_HOUR * 4;
    private static final long DEFAULT_DISPATCH_PERIOD = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private static final String PREFS_NAME = "verveapi_geofence";
	private static final String KEY_ACTIVE_GEOFENCING_ENABLED = "activeGeofencingEnabled";
	/**
	 * Holds the limit-ad-tracking result from the advertising info; when true it overrides the
	 * enabled flag in isActiveGeofencingEnabled.
	 */
	private static final String KEY_ACTIVE_GEOFENCING_LAT = "activeGeofencingLAT";
	private static boolean DEFAULT_ACTIVE_GEOFENCING_ENABLED = true;
    /**
     * Minimum gap of 10 seconds between advertising-info lookups in RefreshStateTask.
     */
    private static final long AD_INFO_MIN_INTERVAL = 10 * 1000;

	/**
	 * Called from RefreshStateTask on first launch or after the effective state changes; it logs
	 * the state, records an ENABLE or DISABLE event, and starts or stops the background service to
	 * match.
	 */
	public static void onActiveGeofencingEnabledStateChanged(Context context) {
		boolean state = isActiveGeofencingEnabled(context);
		AdLog
				.debug("GeofenceSettings - active geofencing state: " + (state ? "ENABLED" : "DISABLED"));
		GeofenceUtils.addEvent(context, state ? EventType.ENABLE : EventType.DISABLE, null, null, null);
		GeofenceUtils.startOrStopGeofenceBackgroundService(context);
	}

	public static void setActiveGeofencingEnabled(final Context context, final boolean enabled) {
		// Without fine location permission the request is dropped silently, with no preference
		// write and no event.
		if (!PermissionChecker.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) return;

		// The stored flag and any notification change later on a background thread, not by the
		// time this method returns.
		new RefreshStateTask(context, enabled).execute();
	}

	/**
	 * Example: with enabled true and the ad-tracking flag true, this returns false; with no values
	 * stored it returns true.
	 */
	public static boolean isActiveGeofencingEnabled(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ACTIVE_GEOFENCING_ENABLED, DEFAULT_ACTIVE_GEOFENCING_ENABLED)
				&& !preferences.getBoolean(KEY_ACTIVE_GEOFENCING_LAT, false);
	}

	/**
	 * Writes only the flag and triggers no state-change notification by itself.
	 */
	public static void setActiveGeofencingLAT(Context context, boolean limitAdTracking) {
		PreferencesWriter.putBoolean(context, PREFS_NAME, KEY_ACTIVE_GEOFENCING_LAT, limitAdTracking);
	}

	public static boolean getActiveGeofencingLAT(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ACTIVE_GEOFENCING_LAT, false);
	}

    /**
     * Turns on/off the geofence diagnostic mode.
     * @param enabled Enable or disable diagnostic mode
     */
    public static void setDiagnosticMode(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean oldValue = preferences.getBoolean("geofenceDiagnosticModeEnabled", false);
        // Writing and notifying only on a real change makes repeated calls with the same value
        // no-ops.
        if (oldValue != enabled) {
            PreferencesWriter.putBoolean(context, PREFS_NAME, "geofenceDiagnosticModeEnabled", enabled);
            GeofenceDiagnostics.onDiagnosticModeChanged();
        }
    }

    public static boolean isDiagnosticModeEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean("geofenceDiagnosticModeEnabled", false);
    }

    /**
     * Sets geofence query task run period in milliseconds.
     * @param period Period value in milliseconds. Default is 12 hours
     */
    public static void setPeriodForQueryTask(Context context, long period) {
        // A zero or negative period throws before anything is written, so the stored value stays
        // as it was.
        if (period <= 0) {
            throw new IllegalArgumentException("invalid period");
        }

        PreferencesWriter.putLong(context, PREFS_NAME, "geofencePeriodForQueryTask", period);
    }

    public static long getPeriodForQueryTask(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getLong("geofencePeriodForQueryTask", DEFAULT_QUERY_PERIOD);
    }

    /**
     * Sets geofence sort task run period in milliseconds.
     * @param period Period value in milliseconds. Default is 4 hours
     */
    public static void setPeriodForSortTask(Context context, long period) {
        if (period <= 0) {
            throw new IllegalArgumentException("invalid period");
        }

        PreferencesWriter.putLong(context, PREFS_NAME, "geofencePeriodForSortTask", period);
    }

    public static long getPeriodForSortTask(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getLong("geofencePeriodForSortTask", DEFAULT_SORT_PERIOD);
    }

    /**
     * Sets events dispatch task run period in milliseconds.
     * @param period Period value in milliseconds. Default is 15 minutes
     */
    public static void setPeriodForDispatchEventsTask(Context context, long period) {
        if (period <= 0) {
            throw new IllegalArgumentException("invalid period");
        }

        PreferencesWriter.putLong(context, PREFS_NAME, "geofencePeriodForDispatchEventsTask", period);
    }

    public static long getPeriodForDispatchEventsTask(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getLong("geofencePeriodForDispatchEventsTask", DEFAULT_DISPATCH_PERIOD);
    }

	static void setFirstLaunch(Context context, boolean value) {
		PreferencesWriter.putBoolean(context, PREFS_NAME, "activeGeofencingFirstLaunch", value);
	}

	/**
	 * Reads true until setFirstLaunch stores false; while it reads true, RefreshStateTask notifies
	 * even when the state did not change.
	 */
	static boolean isFirstLaunch(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean("activeGeofencingFirstLaunch", true);
	}

    /**
	 * Asynchronously updates Active Geofencing related preferences in a background thread
	 */
    private static final class RefreshStateTask extends AsyncTask<Void, Void, Void> {

		private boolean active;
		/**
		 * Held weakly so the pending task does not keep the context alive; if it has been
		 * collected, doInBackground returns without doing anything.
		 */
		private WeakReference<Context> contextRef;

		public RefreshStateTask(Context context, boolean active) {
			contextRef = new WeakReference<Context>(context);
			this.active = active;
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			Context context = contextRef.get();
			if (null == context) return null;

			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			// We don't need to make a call to AdvertisingId every app start.
			Calendar c = Calendar.getInstance();
			// Captured before any write so the final comparison shows whether the ad-tracking
			// refresh or the enabled write changed the effective state.
			boolean prevState = isActiveGeofencingEnabled(context);
			long lastAdInfoTimestamp = prefs.getLong("lastAdInfoTimeStamp", 0);

			// query the Advertising Id at most once per interval
			if (c.getTimeInMillis() - lastAdInfoTimestamp >= AD_INFO_MIN_INTERVAL) {
				// The timestamp is stored before the lookup, so a lookup that yields nothing still
				// counts toward the interval. Example: with the last lookup at 0 ms, a run at 8000
				// ms skips it and a run at 10000 ms performs it.
				PreferencesWriter.putLong(context, PREFS_NAME, "lastAdInfoTimeStamp", c.getTimeInMillis());
				// get LAT value
				AdvertisingIdClient.Info adInfo = new AdvertisingInfoFetcher().getInfo(context);
				// A null result counts as tracking not limited, which clears a previously stored
				// ad-tracking flag.
				boolean limitTrackingEnabled = adInfo != null && adInfo.isLimitAdTrackingEnabled();
				if (prefs.getBoolean(KEY_ACTIVE_GEOFENCING_LAT, false) != limitTrackingEnabled) {
					setActiveGeofencingLAT(context, limitTrackingEnabled);
				}
			}

			// When nothing is stored, the comparison uses the default true, so enabling on a fresh
			// install writes nothing.
			if (prefs.getBoolean(KEY_ACTIVE_GEOFENCING_ENABLED, DEFAULT_ACTIVE_GEOFENCING_ENABLED) != active) {
				PreferencesWriter.putBoolean(context, PREFS_NAME, KEY_ACTIVE_GEOFENCING_ENABLED, active);
			}

			// notify on first launch or when the effective state changed
			if (isFirstLaunch(context) || prevState != isActiveGeofencingEnabled(context)) {
				onActiveGeofencingEnabledStateChanged(context);
			}

			return null;
		}
	}

}
