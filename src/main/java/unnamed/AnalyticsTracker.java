/*
 * Lazily created singleton that wraps one Google Analytics Tracker built on the application
 * context. sendEvent turns a category, action and label into an event hit and sends it through
 * that tracker.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valteno.android.common.application.WDTBaseApplication;

public class AnalyticsTracker
{
	private static AnalyticsTracker instance = null;
	
	private Tracker tracker;
	
	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
			instance.init();
		}
		return instance;
	}
	
	private void init() {
		getTracker();
	}

	/**
	 * The tracker is created on first use only, so init and every later call share the same
	 * instance.
	 */
	private Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(WDTBaseApplication.getInstance()).newTracker("UA-XXXXXXXX-X");
		}
		return tracker;
	}

	public void activityStarted(Context activity) {
	}

	public void activityStopped(Context activity) {
	}

	public void sendEvent(String category, String action, String label) {
		getTracker().send(new HitBuilders.EventBuilder()
	    .setCategory(category)
	    .setAction(action)
	    .setLabel(label)
	    .build());
	}
}
