/*
 * Keeps a singleton list of analytics trackers built from the "analytics" config section and
 * passes each activity lifecycle call to every tracker in list order. On each CURRENT location
 * event it pushes the current position to all of them. getInstance fills the list before it
 * registers the location observer, so a notification never finds the list unset. When the section
 * is absent the list is empty and every fan-out does nothing.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.app.Activity;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.LocationManager2.LocationEvent;
import com.valteno.android.common.location.WDTLocation;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class AnalyticsManager {

	private static AnalyticsManager instance;
	
	/**
	 * Holds only trackers whose configure returned true, in the order FlurryTracker,
	 * GoogleAnalyticsTracker, OmnitureTracker, ComScoreTracker.
	 */
	private ArrayList<AnalyticsTracker2> trackers;
	
	/**
	 * Registered directly with LocationManager2; as an anonymous inner class it also holds a
	 * strong reference to this manager.
	 */
	private Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof LocationEvent) {
				if (data == LocationEvent.CURRENT) {
					notifyLocationChanged();
				}
			}
		}
	};

	/**
	 * Creates instance of AnalyticsManager and calls init method.
	 */
	public static synchronized AnalyticsManager getInstance() {

		if (null == instance) {
			instance = new AnalyticsManager();
			instance.init();
		}

		return instance;
	}

	private AnalyticsManager() {
	}

	/**
	 * Create trackers and add location observer.
	 */
	private void init() {

		createTrackers();
		
		LocationManager2 manager = LocationManager2.getInstance();
		// Registered after createTrackers so that notifyLocationChanged always iterates a filled
		// list.
		manager.addObserver(observer);
	}

	/**
	 * Creates trackers based on values found in the config file.
	 */
	private void createTrackers() {

		trackers = new ArrayList<AnalyticsTracker2>();
		
		AppConfig config = AppConfig.getInstance();
		JsonObject jsonObject = config.getTypedConfig("analytics");
		if (jsonObject != null) {
			
			// Each tracker reads its own sub-object from the same section; a tracker whose
			// configure fails is simply left out.
			FlurryTracker flurryTracker = new FlurryTracker();
			if (flurryTracker.configure(jsonObject)) {
				trackers.add(flurryTracker);
			}
			
			GoogleAnalyticsTracker googleAnalyticsTracker = new GoogleAnalyticsTracker();
			if (googleAnalyticsTracker.configure(jsonObject)) {
				trackers.add(googleAnalyticsTracker);
			}

			OmnitureTracker omnitureTracker = new OmnitureTracker();
			if (omnitureTracker.configure(jsonObject)) {
				trackers.add(omnitureTracker);
			}
			
			ComScoreTracker comscoreTracker = new ComScoreTracker();
			if (comscoreTracker.configure(jsonObject)) {
				trackers.add(comscoreTracker);
			}

			// Runs once at creation, separately from the tracker list, and only when the
			// "analytics" section exists.
			startMobileAppTracker(jsonObject);
		}
	}

	private void startMobileAppTracker(JsonObject jsonObject) {
		
		JsonObject mobileAppTracker = JsonUtils.getJsonObject(jsonObject, "mobileAppTracker");
		if (mobileAppTracker != null) {

			String advertiserId = JsonUtils.getString(mobileAppTracker, "advertiserID");
			String conversionKey = JsonUtils.getString(mobileAppTracker, "conversionKey");
			// The library object is built and called only when both "advertiserID" and
			// "conversionKey" are present.
			if ((advertiserId != null) && (conversionKey != null)) {
				WDTBaseApplication app = WDTBaseApplication.getInstance();
				com.mobileapptracker.c tracker = new com.mobileapptracker.c(app, advertiserId, conversionKey);
				tracker.a();
			}
		}
	}

	public boolean isFacebookEnabled() {
		
		AppConfig config = AppConfig.getInstance();
		JsonObject jsonObject = config.getTypedConfig("analytics");
		// Reads the config again on each call; returns true when a "facebook" key exists, whatever
		// its value.
		return (jsonObject != null) ? jsonObject.has("facebook") : false;
	}

	public void onCreate(Activity activity) {

		for (AnalyticsTracker2 tracker : trackers) {
			tracker.onCreate(activity);
		}
	}

	public void onStart(Activity activity) {

		for (AnalyticsTracker2 tracker : trackers) {
			tracker.onStart(activity);
		}
	}

	public void onStop(Activity activity) {

		for (AnalyticsTracker2 tracker : trackers) {
			tracker.onStop(activity);
		}
	}

	/**
	 * Method that will notify all trackers that location has changed.
	 */
	private void notifyLocationChanged() {
		
		WDTBaseApplication app = WDTBaseApplication.getInstance();
		// Location is forwarded only while the app is in the foreground.
		if (app.isInForeground()) {

			WDTLocation location = LocationManager2.getInstance()
					.getCurrentLocation();
			if (location != null) {
				// The same LatLng goes to every tracker; trackers that don't override setLocation
				// ignore it.
				for (AnalyticsTracker2 tracker : trackers) {
					tracker.setLocation(location.getLatLng());
				}
			}
		}
	}
}
