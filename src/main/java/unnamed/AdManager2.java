/*
 * Lazily builds one ad manager that reads the "ads" section of AppConfig, keeps at most one
 * AdVendor chosen by its "vendorID", and forwards pause, resume, destroy and location updates to
 * it. getInstance constructs the object and then calls init. init selects the vendor first and
 * only then subscribes to LocationManager2 through a WeakObserver, so the first location callback
 * already sees the final adVendor. Every forwarding method does nothing while no vendor was
 * accepted.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.LocationManager2.LocationEvent;
import com.valteno.android.common.location.WDTLocation;

import java.util.Observable;

/**
 * Singleton that picks the configured ad vendor and forwards lifecycle
 * and current location updates to it.
 */
public class AdManager2 {

	private static AdManager2 instance;
	
	/**
	 * Stays null when the section or id is missing, the id matches no branch, or the chosen
	 * vendor's configure returns false.
	 */
	private AdVendor adVendor;
	private WeakObserver locationObserver;

	/**
	 * Get singleton instance.
	 * 
	 * @return Singleton instance of this class.
	 */
	public static synchronized AdManager2 getInstance() {

		if (null == instance) {
			instance = new AdManager2();
			// Other threads wait on the class lock until init returns, so they never see the
			// instance before a vendor has been chosen.
			instance.init();
		}

		return instance;
	}

	private AdManager2() {
	}

	private void init() {
		
		adVendor = null;
		
		selectAdVendor();
		
		observeLocation();
	}
	
	private void selectAdVendor() {
		
		AppConfig config = AppConfig.getInstance();
		
		JsonObject adsConfig = config.getTypedConfig("ads");
		if (adsConfig != null) {
			// An id outside the four handled strings, e.g. "other", matches no branch and leaves
			// adVendor null.
			String id = JsonUtils.getString(adsConfig, "vendorID");
			if (id != null) {
				if (id.equals("freewheel")) {
					FreeWheelVendor vendor = new FreeWheelVendor();
					// The vendor is kept only if it accepts the same "ads" object; for example
					// "admob" without an "account" is dropped.
					if (vendor.configure(adsConfig)) {
						adVendor = vendor;
					}
				} else if (id.equals("google")) {
					DoubleClickVendor vendor = new DoubleClickVendor();
					if (vendor.configure(adsConfig)) {
						adVendor = vendor;
					}
				} else if (id.equals("admob")) {
					AdMobVendor vendor = new AdMobVendor();
					if (vendor.configure(adsConfig)) {
						adVendor = vendor;
					}
				} else if (id.equals("verve")) {
					VerveVendor vendor = new VerveVendor();
					if (vendor.configure(adsConfig)) {
						adVendor = vendor;
					}
				}
			}
		}
	}

	private void observeLocation() {
		
		locationObserver = new WeakObserver(this);
		
		WeakObserver.Listener listener = new WeakObserver.Listener() {
			@Override
			public void onUpdate(Observable observable, Object data) {

				// Only the CURRENT location event causes a push; any other data is ignored.
				if (data instanceof LocationEvent) {
					if (data == LocationEvent.CURRENT) {
						updateLocation();
					}
				}
			}
		};
		
		LocationManager2 manager = LocationManager2.getInstance();
		
		// The observer holds this manager weakly and unsubscribes itself on the first update after
		// the manager is gone.
		locationObserver.subscribe(manager, listener);
	}
	
	public void onDestroy() {
		
		if (adVendor != null) {
			adVendor.destroy();
		}
	}

	public void onPause() {
		
		if (adVendor != null) {
			adVendor.pause();
		}
	}
	
	public void onResume() {
		
		if (adVendor != null) {
			adVendor.resume();
		}
	}

	private void updateLocation() {
		
		if (adVendor != null) {

			WDTBaseApplication app = WDTBaseApplication.getInstance();
			// Updates that arrive while the app is in the background are dropped, not queued.
			if (app.isInForeground()) {

				WDTLocation location = LocationManager2.getInstance().getCurrentLocation();				
				if (location != null) {
					adVendor.setLocation(location.getLatLng());
				}
			}
		}
	}
}
