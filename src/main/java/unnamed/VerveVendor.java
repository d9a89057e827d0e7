/*
 * Vendor enabled by an "adKeyword" string that forwards pause and resume to its AdView as onPause
 * and onResume when one exists. destroy only empties and hides the container.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.view.View;

import com.garrotor.advert.AdView;

public final class VerveVendor extends AdVendor {

	private String keyword;
	private AdView adView;

	public boolean configure(JsonObject jsonObject) {

		keyword = JsonUtils.getString(jsonObject, "adKeyword");
		this.enabled = (keyword != null);
		
		return enabled;
	}

	@Override
	public void pause() {
		
		if (adView != null) {
			adView.onPause();
		}
	}

	@Override
	public void resume() {
		
		if (adView != null) {
			adView.onResume();
		}
	}

	@Override
	public void destroy() {
		
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}
}
