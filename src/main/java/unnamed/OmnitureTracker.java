/*
 * Reads the "omniture" sub-object for a platform name chosen by phone or tablet, the
 * "lastPageToKeys" list and "persistentData". It ties activity lifecycles to
 * com.adobe.mobile.Config: the context is set on create, lifecycle collection runs on start and
 * pauses on stop. Every hook does nothing when the sub-object is absent.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.app.Activity;

import com.valteno.android.common.application.WDTBaseApplication;

import java.util.ArrayList;

/**
 * Class to handle tracking omniture analytics.
 * 
 */
public class OmnitureTracker extends AnalyticsTracker2 {

	/**
	 * Platform name to identify the client application
	 */
	private String platform;

	/** Keys read from "lastPageToKeys" */
	private ArrayList<String> lastPageKeys;

	/** Persistent data from the config */
	private JsonObject persistentData;

	public boolean configure(JsonObject jsonObject) {

		JsonObject params;
		config = jsonObject.getAsJsonObject("omniture");

		enabled = (config != null);
		if (enabled) {

			boolean isTablet = ScreenUtils.isTablet();
			// Tablets and phones read different keys; an empty or missing name falls back to
			// "android".
			String key = isTablet ? "androidTabletPlatformName"
					: "androidPhonePlatformName";

			platform = JsonUtils.getString(config, key);
			if (StringUtils.isEmptyOrNullString(platform)) {
				platform = "android";
			}

			lastPageKeys = JsonUtils.getStringList(config, "lastPageToKeys");

			persistentData = config
					.getAsJsonObject("persistentData");
			if ((persistentData != null) && (null != platform)) {
				params = new JsonObject();
				// "$platform" is the placeholder that mergeConfig replaces in persistentData
				// values.
				params.addProperty("$platform", platform);
				mergeConfig(params, persistentData);
			}
		}

		return enabled;
	}

	@Override
	public void onCreate(Activity activity) {

		if (enabled) {
			WDTBaseApplication app = WDTBaseApplication.getInstance();
			// Uses the application, not the activity, as the context.
			com.adobe.mobile.Config.setContext(app);
		}
	}

	@Override
	public void onStart(Activity activity) {

		if (enabled) {
			com.adobe.mobile.Config.collectLifecycleData(activity);
		}
	}

	@Override
	public void onStop(Activity activity) {

		if (enabled) {
			com.adobe.mobile.Config.pauseCollectingLifecycleData();
		}
	}
}
