/*
 * Starts and ends a FlurryAgent session around each activity's start and stop, using the "apiKey"
 * from the "flurry" sub-object. When "reportLocation" is set, coarse-accuracy location reporting
 * is switched on before each session start.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.app.Activity;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;

public class FlurryTracker extends AnalyticsTracker2 {

	private String apiKey;
	private boolean reportLocation = false;
	
	public boolean configure(JsonObject jsonObject) {

		config = jsonObject.getAsJsonObject("flurry");

		enabled = (config != null);		
		if (enabled) {

			apiKey = JsonUtils.getString(config, "apiKey");
			reportLocation = JsonUtils.getBoolean(config, "reportLocation");
			
			// A sub-object without an "apiKey" leaves the tracker disabled.
			enabled = (apiKey != null);
		}

		return enabled;
	}

	@Override
	public void onStart(Activity activity) {

		if (enabled) {
			
			// The criteria and the reporting flag are applied again on every start, not only once.
			if ( reportLocation ) {
				
				Criteria myCriteria = new Criteria();
				myCriteria.setAccuracy( Criteria.ACCURACY_COARSE );
				
				FlurryAgent.setLocationCriteria( myCriteria );
				FlurryAgent.setReportLocation( true );
			}
				
			FlurryAgent.onStartSession( activity, apiKey );
		}
	}

	@Override
	public void onStop(Activity activity) {

		if (enabled) {			
			FlurryAgent.onEndSession(activity);
		}
	}
}
