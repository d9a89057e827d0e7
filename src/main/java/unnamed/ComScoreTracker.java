/*
 * Reads the "comscore" sub-object and passes the application context and an optional "C4" to
 * ComScoreSession. Session tracking is enabled only when both "C2" and "secret" are present, and
 * then each activity's start and stop are bracketed with foreground enter and exit calls.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.app.Activity;

import com.valteno.android.common.application.WDTBaseApplication;

public class ComScoreTracker extends AnalyticsTracker2 {

	public boolean configure(JsonObject jsonObject) {
		
		config = jsonObject.getAsJsonObject("comscore");

		enabled = false;		
		if (config != null) {
			
			WDTBaseApplication application = WDTBaseApplication.getInstance();
			// The context and C4 are set even if the tracker ends up disabled.
			ComScoreSession.setAppContext(application);
			
			String c2 = JsonUtils.getString(config, "C2");
			String secret = JsonUtils.getString(config, "secret");
			
			String c4 = JsonUtils.getString(config, "C4");
			if (c4 != null) {
				ComScoreSession.setC4(c4);
			}

			enabled = (c2 != null) && (secret != null);
			if (enabled) {
				ComScoreSession.setC2(c2);
				ComScoreSession.setSecret(secret);	
			}
		}

		return enabled;
	}

	@Override
	public void onStart(Activity activity) {

		if (enabled) {
			ComScoreSession.onEnterForeground();
		}
	}

	@Override
	public void onStop(Activity activity) {

		if (enabled) {
			ComScoreSession.onExitForeground();
		}
	}
}
