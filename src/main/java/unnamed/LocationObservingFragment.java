/*
 * Keeps a panel bound to the currently selected location. updateSelectedLocation moves a
 * java.util.Observer from the previous selection to the new one, recentres the radar, and rebuilds
 * the views. Observer notifications refresh the views only while the panel is visible. When the
 * panel is shown, the radar moves to the selected location.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment which observes changes to the selected location.
 */
public abstract class LocationObservingFragment extends WeatherPanelFragment {
	private WDTLocation currentLocation;
	private Observer locationObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Changes that arrive while the panel is hidden are not applied here.
			if(isVisible()) {
				updateViews();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The badge click reads the selected location at click time, not the observed
		// currentLocation.
		if (headerBar != null && isActive()) {
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
					showAlertsForLocation(location);
				}
			};
			headerBar.initAlertBadge(listener);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
			// Uses zoom 9; assumes a location is selected.
			radarFragment.moveToLocation(location.getLatLng(), 9.0f);
		}
	}

	public void updateSelectedLocation() {
		if(currentLocation != null) {
			// Unregisters from the old location so its changes no longer refresh this panel.
			currentLocation.deleteObserver(locationObserver);
		}
		currentLocation = LocationManager2.getInstance().getSelectedLocation();
		// Requires a selected location; the same object is then passed to the radar and the views.
		currentLocation.addObserver(locationObserver);
		radarFragment.centerOnLocation(currentLocation);
		prepareViews();
		updateViews();
	}

	/** Prepares the panel's views for the selected location. */
	protected abstract void prepareViews();
	/** Binds the selected location's data into the panel. */
	protected abstract void updateViews();
}
