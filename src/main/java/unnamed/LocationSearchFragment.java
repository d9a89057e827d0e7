/*
 * Search screen that geocodes a typed name and lists the matches. The IME done/search action and
 * the search button both run performSearch, which ignores blank text and sends the query to a new
 * GeoNamesGeocoder. Results replace the contents of a list shared with the adapter. Tapping a row
 * opens LocationAddFragment for that result, which is shown over this screen while this screen is
 * hidden.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.common.geocoder.AbstractGeocoder;
import com.valteno.android.common.geocoder.GeoNamesGeocoder;
import com.valteno.android.common.gui.TextStyle;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;

import java.util.ArrayList;

/**
 * Search screen for adding locations.
 */
public class LocationSearchFragment extends Fragment {
	private EditText searchField;
	private ListView resultList;
	/**
	 * Backed directly by results, so changing that list and calling notifyDataSetChanged refreshes
	 * the rows.
	 */
	private LocationSearchAdapter adapter;
	private ArrayList<WDTLocation> results;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_search, container, false);
		resultList = (ListView) view.findViewById(R.id.locationSearchListView);
		searchField = (EditText) view.findViewById(R.id.locationSearchAddress);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Other editor actions return false so the default IME handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					return true;
				} else {
					return false;
				}
			}
		});
		View searchButton = view.findViewById(R.id.locationSearchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});

		results = new ArrayList<>();
		// Resource 0 is never inflated because getView builds its own TextView rows.
		adapter = new LocationSearchAdapter(getActivity(), 0, results);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ViewUtils.hideSoftInput(searchField);
				// The result list holds the geocoder locations in result order, so the position maps
				// straight to a result.
				WDTLocation location = adapter.getItem(position);
				LocationAddFragment fragment = new LocationAddFragment();
				fragment.setLocation(location);
				FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
				// Hiding instead of replacing keeps the query and results when back returns here;
				// the back stack entry has no name.
				transaction.add(R.id.fragmentContainer2, fragment).hide(LocationSearchFragment.this).addToBackStack(null).commit();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ViewUtils.toggleSoftInput();
	}

	private void performSearch() {
		String query = searchField.getText().toString();
		// Whitespace-only input such as "   " is dropped without a request.
		if (query.trim().equals("")) {
			return;
		}
		AbstractGeocoder.Callback2 callback = new AbstractGeocoder.Callback2() {
			@Override
			public void onError(AbstractGeocoder geocoder, String reason) {
				((MWRMainActivity) getActivity()).getPopupInfo().showMessage(reason);
			}

			@Override
			public void onResult(AbstractGeocoder geocoder, ArrayList<WDTLocation> locations) {
				// A null result leaves the previous list unchanged; an empty list clears it.
				if (locations != null) {
					// Clears the list in place, since the adapter holds this same instance.
					results.removeAll(results);
					for (WDTLocation location : locations) {
						results.add(location);
					}

					adapter.notifyDataSetChanged();
				}
			}
		};
		GeoNamesGeocoder geocoder = new GeoNamesGeocoder();
		geocoder.geocodeName(query, callback);
	}

	/**
	 * ArrayAdapter subclass for location search result list.
	 */
	private class LocationSearchAdapter extends ArrayAdapter<WDTLocation> {
		private TextStyle textStyle;

		public LocationSearchAdapter(Context context, int resource, ArrayList<WDTLocation> items) {
			super(context, resource, items);
			// Calls the outer fragment's getActivity, which is the same context passed in.
			Activity activity = getActivity();
			textStyle = new TextStyle(activity, "LightText16");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			TextView view;
			// New rows get a fixed height and vertical centring; recycled rows keep those
			// settings.
			if (convertView == null) {
				view = new TextView(getContext());
				view.setHeight(getResources().getDimensionPixelSize(R.dimen.locationSearchRowHeight));
				view.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				view = (TextView) convertView;
			}
			WDTLocation location = getItem(position);
			view.setText(location.getName());
			// Style is reapplied on every bind, so recycled rows look the same as new ones.
			textStyle.apply(view);
			return view;
		}
	}
}
