/*
 * Configures a GoogleAnalytics tracker from the "gan" sub-object: it sets dry-run from
 * BuildFlags.debugMode, enables automatic activity reports and creates a Tracker for "propertyID".
 * If "customVariables" exists, its values become custom dimensions on a single screen-view hit
 * sent during configure.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valteno.android.common.application.WDTBaseApplication;

import java.util.Set;

/**
 * Class to handle google tracking.
 * 
 */
public class GoogleAnalyticsTracker extends AnalyticsTracker2 {

	private GoogleAnalytics analytics;
	private Tracker tracker;
	
	public boolean configure(JsonObject jsonObject) {

		config = jsonObject.getAsJsonObject("gan");
		
		enabled = (config != null);		
		if (enabled) {
			
			WDTBaseApplication app = WDTBaseApplication.getInstance();
			analytics = GoogleAnalytics.getInstance(app);
			// In debug builds hits are built but not sent.
			analytics.setDryRun(BuildFlags.debugMode);
			analytics.enableAutoActivityReports(app);
			
			String propertyId = JsonUtils.getString(config, "propertyID");
			
			tracker = analytics.newTracker(propertyId);

			JsonObject customVariables = config.getAsJsonObject("customVariables");
			
			if (customVariables != null) {
				
				Set<String> keys = JsonUtils.keySet(customVariables);
				
				HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
				// Dimension indexes start at 1 and follow key-set order, e.g. keys a and b become
				// dimensions 1 and 2; the key names themselves are not sent.
				int index = 0;
				
				for (String key : keys) {
					String value = JsonUtils.getString(customVariables, key);
					
					index++;
					builder.setCustomDimension(index, value);
				}
				
				//track custom variables set
				tracker.send(builder.build());
			}
		}

		return enabled;
	}
}
