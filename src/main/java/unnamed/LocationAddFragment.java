/*
 * Lets the user confirm a search result before saving it, by showing its name in an editable field
 * and its position as a draggable marker on an embedded map. setLocation must be called before the
 * activity is created, because onActivityCreated reads the location's name. A map child fragment
 * is added on each resume and removed on each pause, and when the map is ready it is centred on
 * the location with one marker. Save builds a new location from the field text and the marker's
 * position, hands it to LocationManager2, then pops the back stack through the
 * "locationSearchFragmentTag" entry.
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
 * Fragment for adding a location. Includes address text field and map view.
 */
public class LocationAddFragment extends Fragment {

	private EditText addressField;
	/**
	 * Search result to confirm, set through setLocation; onActivityCreated and the save fallback
	 * read it without a null check.
	 */
	private WDTLocation location;
	/**
	 * Null until the map is ready; after that it holds the position the user dragged to.
	 */
	private Marker marker;
	/**
	 * Non-null only between addMapFragment and removeMapFragment, so a second removal does
	 * nothing.
	 */
	private MapFragment mapFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_search_confirm, container, false);
		addressField = (EditText) view.findViewById(R.id.locationSaveAddress);
		// The save button and marker are used directly; the name comes from the field, the
		// position from the dragged marker, or from the search result while the map has not loaded.
		View saveButton = view.findViewById(R.id.locationSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WDTLocation newLocation = new WDTLocation(addressField.getText().toString(),
						(marker != null) ? marker.getPosition() : new LatLng(location.getLatitude(), location.getLongitude()));
				((MWRMainActivity) getActivity()).getPopupInfo().showMessage(
						String.format("Adding location %s", newLocation.getName())
				);
				// The success flag is ignored; the screen is popped whether or not the add
				// succeeded.
				LocationManager2.getInstance().addLocation(newLocation,
						new LocationManager2.ResultCallback(){
							@Override
							public void onResult(boolean success) {
								// Inclusive pop removes the named entry and every entry above it,
								// which closes this screen and the search screen together.
								getActivity().getFragmentManager().popBackStack("locationSearchFragmentTag",
										FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
						});
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so addressField is already bound here.
		addressField.setText(location.getName());
	}

	public void setLocation(WDTLocation location) {
		this.location = location;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new MapFragment and marker are created on every resume, because onPause removes the
		// previous ones.
		addMapFragment();
	}

	@Override
	public void onPause() {
		super.onPause();

		removeMapFragment();
	}

	private void showLocationOnMap(GoogleMap map) {
		// Nothing is drawn when the location is missing or the map failed to load, and marker
		// stays null.
		if(location == null || map == null) { return; }
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng).zoom(12.0f).build();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		FragmentTransitions.moveMap(map, cameraUpdate);
		marker = map.addMarker(new MarkerOptions().position(latLng));
		marker.setDraggable(true);
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {}

			@Override
			public void onMarkerDrag(Marker marker) {}

			@Override
			public void onMarkerDragEnd(Marker markerToUpdate) {
				// Copies the final drag position into the stored marker, which save reads.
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
		// Uses the activity's fragment manager, so mapFragmentContainer must exist in the view
		// hierarchy when this commits.
		transaction.add(R.id.mapFragmentContainer, mapFragment);
		transaction.commit();
	}

	private void removeMapFragment() {
		if(mapFragment != null) {
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			transaction.remove(mapFragment);
			transaction.commit();
			// Cleared so that a repeated pause does not remove the fragment a second time.
			mapFragment = null;
		}
	}
}
