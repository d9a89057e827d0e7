/*
 * Edits a saved location's name and position, using the same layout as the add screen: an editable
 * name field and a draggable marker on an embedded map. setLocation must be called before the
 * activity is created, because onActivityCreated reads the name and wires the save button through
 * getView(). The map child fragment is added on resume and removed on pause, and the keyboard is
 * hidden on pause. Save copies the original location, applies the new name and the marker position
 * if there is one, passes both the old and new objects to LocationManager2.updateLocation, then
 * pops the back stack through "MWRLocationEditFragment".
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;

/**
 * Fragment for editing location. Includes address text field and map view.
 */
public class LocationEditFragment extends Fragment {
	/**
	 * Original location being edited; it is kept unchanged and passed as the old value to
	 * updateLocation.
	 */
	private WDTLocation location;
	private EditText addressField;
	/**
	 * Null until the map callback runs; save checks this to decide whether to keep the stored
	 * position.
	 */
	private Marker marker;
	private MapFragment mapFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_search_confirm, container, false);
		addressField = (EditText) view.findViewById(R.id.locationSaveAddress);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs getView(), so it is called here and not in onCreateView, where the view is not yet
		// attached.
		setupSaveButton();

		addressField.setText(location.getName());
	}

	@Override
	public void onResume() {
		super.onResume();
		addMapFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
		removeMapFragment();
		// Keeps the soft keyboard from staying open after this screen is paused or left.
		ViewUtils.hideSoftInput(addressField);
	}

	private void setupSaveButton() {
		View saveButton = getView().findViewById(R.id.locationSaveButton);
		// A layout with no save button leaves the screen without a save action instead of failing.
		if (saveButton != null) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Update the location name and position
					WDTLocation updatedLocation = new WDTLocation(location);
					updatedLocation.setName(addressField.getText().toString());
					// Uses the marker's position, which exists only after the map has loaded; before
					// that the stored position is kept.
					if (marker != null) {
						updatedLocation.updateLocation(marker.getPosition());
					}
					((MWRMainActivity) getActivity()).getPopupInfo().showMessage(
							String.format("Updating location %s", updatedLocation.getName())
					);
					// The success flag is ignored; the back stack is popped either way.
					LocationManager2.getInstance().updateLocation(location, updatedLocation,
							new LocationManager2.ResultCallback() {
								@Override
								public void onResult(boolean success) {
									// Inclusive pop removes the named entry as well, which closes
									// this screen.
									getActivity().getFragmentManager().popBackStack("MWRLocationEditFragment",
											FragmentManager.POP_BACK_STACK_INCLUSIVE);
								}
							});
				}
			});
		}
	}

	/**
	 * Must be called before the fragment reaches onActivityCreated.
	 */
	public void setLocation(WDTLocation location) {
		this.location = location;
	}

	/**
	 * Shows passed location on map.
	 * @param map google map to show location on
	 */
	private void showLocationOnMap(GoogleMap map) {
		// Returns early with no marker, so save then keeps the original coordinates.
		if(location == null || map == null) { return; }
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng).zoom(12.0f).build();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		FragmentTransitions.moveMap(map, cameraUpdate);
		// Only one marker is added per map instance, which is why the drag listener can copy into
		// the field.
		marker = map.addMarker(new MarkerOptions().position(latLng));
		marker.setDraggable(true);
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {}

			@Override
			public void onMarkerDrag(Marker marker) {}

			@Override
			public void onMarkerDragEnd(Marker markerToUpdate) {
				// Keeps the field marker at the drop point; save reads it.
				marker.setPosition(markerToUpdate.getPosition());
			}
		});
	}

	private void addMapFragment() {
		FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
		mapFragment = new MapFragment();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				showLocationOnMap(googleMap);
			}
		});
		// Added through the activity's fragment manager into mapFragmentContainer of this layout.
		transaction.add(R.id.mapFragmentContainer, mapFragment);
		transaction.commit();
	}

	private void removeMapFragment() {
		if(mapFragment != null) {
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			transaction.remove(mapFragment);
			transaction.commit();
			// Cleared so repeated pauses do nothing.
			mapFragment = null;
		}
	}
}
