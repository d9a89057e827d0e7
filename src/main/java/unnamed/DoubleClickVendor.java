/*
 * Vendor backed by a PublisherAdView and enabled by an "account" string. Pause and resume reach
 * the view only when one exists. destroy both empties and hides the container and destroys the
 * view.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Class to handle a double click ad and publisher ad view.
 * 
 */
public final class DoubleClickVendor extends AdVendor {

	private String account;
	private PublisherAdView publisherAdView;

	public boolean configure(JsonObject jsonObject) {

		account = JsonUtils.getString(jsonObject, "account");
		enabled = (account != null);
		
		return enabled;
	}
	
	@Override
	public void pause() {
		
		if (publisherAdView != null) {
			publisherAdView.pause();
		}
	}

	@Override
	public void resume() {
		
		if (publisherAdView != null) {
			publisherAdView.resume();
		}
	}

	@Override
	public void destroy() {
		
		// The container is emptied and set to GONE so that it takes no layout space.
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
		
		if (publisherAdView != null) {
			publisherAdView.destroy();
		}
	}
}
