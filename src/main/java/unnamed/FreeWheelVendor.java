/*
 * Ad vendor enabled only when "adManagerUrl", "serverURL", "account" and a non-zero numeric
 * "networkID" are all present. Its one active behaviour is location: setLocation builds an android
 * Location stamped with the current time and passes it to the IAdManager instance for the
 * application context. Its lifecycle methods do nothing.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.application.WDTBaseApplication;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdManager;

public final class FreeWheelVendor extends AdVendor {

	private String serverUrl;
	private String adManagerUrl;
	private int networkId;
	private String account;

	private int width = 320, height = 50;

	public boolean configure(JsonObject jsonObject) {

		adManagerUrl = JsonUtils.getString(jsonObject,
				"adManagerUrl");
		String network = JsonUtils.getString(jsonObject,
				"networkID");
		// A missing or non-numeric "networkID" reads as 0, which leaves the vendor disabled.
		try {
			// For example "1234" gives 1234, while "12a" gives 0.
			networkId = Integer.valueOf(network);
		} catch (NumberFormatException e) {
			networkId = 0;
		}
		serverUrl = JsonUtils.getString(jsonObject,
				"serverURL");
		account = JsonUtils.getString(jsonObject,
				"account");

		// Each string must pass StringUtils.hasValue; if any of the four checks fails, the vendor
		// is disabled.
		enabled = StringUtils.hasValue(adManagerUrl) && (networkId != 0)
				&& (StringUtils.hasValue(serverUrl))
				&& (StringUtils.hasValue(account));

		return enabled;
	}
	
	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void setLocation(LatLng latLng) {
		
		Location location = new Location("acme");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		// The fix time is when the update is forwarded, not when the position was measured.
		location.setTime(System.currentTimeMillis());

		// update the location

		WDTBaseApplication app = WDTBaseApplication.getInstance();
		IAdManager manager = AdManager.getInstance(app
				.getApplicationContext());
		// A null manager skips the update without any error.
		if (manager != null) {
			manager.setLocation(location);
		}	
	}
}
