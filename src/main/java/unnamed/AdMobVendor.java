/*
 * Vendor enabled by an "account" string that relays pause, resume and destroy to its AdView
 * whenever one exists.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdView;

public final class AdMobVendor extends AdVendor {

	private String account;
	private AdView adView;

	public boolean configure(JsonObject jsonObject) {

		account = JsonUtils.getString(jsonObject, "account");
		// AdManager2 keeps this vendor only when this is true.
		this.enabled = (account != null);
		
		return enabled;
	}
	
	@Override
	public void pause() {
		
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void resume() {
		
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void destroy() {
		
		if (adView != null) {
			adView.destroy();
		}
	}
}
