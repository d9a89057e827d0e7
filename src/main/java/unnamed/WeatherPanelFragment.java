/*
 * Base for panels that lay scrolling content over a radar map. Each registered item view holds a
 * filler view whose height is set so the item reaches the footer, and the selected item's filler
 * screen position and height are passed to the radar fragment so the map fits in that gap. A
 * global layout listener is attached on resume, on show and on configuration change; it runs
 * updateFillers once and removes itself. A refresh delayed by 500 ms then pushes the filler
 * geometry to the radar. The base also chooses which alert screen to open, switches to fullscreen
 * radar, builds radar overlays, and shares a composited radar screenshot.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.fragments.location.weather.MWRAlertDetailsFragment;
import com.valteno.android.weatherradio.fragments.location.weather.MWRAlertListFragment;
import com.valteno.android.weatherradio.fragments.location.weather.MWRLightningDetailsFragment;
import com.valteno.android.weatherradio.fragments.radar.MWRRadarFragment;
import com.valteno.android.weatherradio.gui.MWRScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Base class for fragment panels containing integrated location
 * weather information and radar.
 */
public abstract class WeatherPanelFragment extends AudioPlayerFragment {
	/**
	 * These four are looked up in onActivityCreated and stay null when the layout does not contain
	 * them.
	 */
	protected MWRAlertDetailsFragment alertDetailsFragment;
	protected MWRAlertListFragment alertListFragment;
	protected MWRLightningDetailsFragment lightningDetailsFragment;
	protected MWRRadarFragment radarFragment;
	private MWRScrollView scrollView;
	/**
	 * Ids of item views that hold fillers, registered by subclasses; a duplicate id is processed
	 * twice.
	 */
	private ArrayList<Integer> itemIds = new ArrayList<>();
	/**
	 * Item whose filler positions the radar; when its view is not found, the filler in the root
	 * view is used.
	 */
	private int selectedId;

	protected View.OnClickListener fillerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Hides this panel before switching the activity to fullscreen; a detached fragment
			// skips the mode change.
			openFullscreenRadar();
			MWRMainActivity activity = (MWRMainActivity) getActivity();
			if (activity != null) {
				activity.setDisplayMode(MWRMainActivity.DisplayMode.FULLSCREEN);
			}
		}
	};

	/**
	 * Called when layout in the view tree has been completed.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Runs after layout has finished, so the heights read in computeFillerHeight are
			// final.
			updateFillers();
		}
	};

	public void addItemId(int id) { itemIds.add(id); }

	protected void clearViewIds() { itemIds.clear(); }

	public void setSelectedId(int id) {
		selectedId = id;
		// While hidden, the new id is only stored and is applied on the next refresh.
		if(isVisible()) {
			updateRadarFiller(selectedId);
			scheduleFillerUpdate();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentManager fm = getFragmentManager();
		radarFragment = (MWRRadarFragment) fm.findFragmentById(R.id.radarFragment);
		alertDetailsFragment = (MWRAlertDetailsFragment) fm.findFragmentById(R.id.alertDetailsFragment);
		alertListFragment = (MWRAlertListFragment) fm.findFragmentById(R.id.alertListFragment);
		lightningDetailsFragment = (MWRLightningDetailsFragment) fm.findFragmentById(R.id.lightningDetailsFragment);

		scrollView = (MWRScrollView) getView().findViewById(R.id.contentScrollView);
		if(scrollView != null) {
			if(radarFragment != null) {
				// Ties the content scroll to the radar's map scroll view so the two move together.
				scrollView.setSyncedScrollView(radarFragment.mapScrollView);
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			attachLayoutListener();
			// On large screens the activity also receives the filler click listener.
			if(!MWRApplication.isSmallScreen()) {
				((MWRMainActivity)getActivity()).setLargeScreenClickListener(fillerClickListener);
			}
		} else {
			if(scrollView != null) {
				// A hidden panel is reset to the top so it opens at the start.
				scrollView.scrollTo(0, 0);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		attachLayoutListener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the screen size first, because computeFillerHeight reads it after rotation.
		ScreenUtils.init(getActivity(), getActivity().getWindowManager());
		attachLayoutListener();
	}

	protected void attachLayoutListener() {
		// Panels with no filler view never register the listener.
		if(getView() != null && getView().findViewById(R.id.fillerView) != null) {
			getView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
			scheduleFillerUpdate();
		}
	}

	private void scheduleFillerUpdate() {
		// The 500 ms delay lets pending layout passes settle before filler positions are read on
		// screen.
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshFiller();
			}
		}, 500);
	}

	/**
	 * Updates all filler views to fill existing space to footer.
	 */
	private void updateFillers() {
		// Removed first, because requestLayout below would trigger another global layout and call
		// this again.
		AndroidVersionUtils.removeLayoutListener(getView().getViewTreeObserver(),
				globalLayoutListener);
		if(itemIds.size() == 0 || getView() == null) {
			return;
		}
		for(int id : itemIds) {
			View view = getView().findViewById(id);
			if (view != null) {
				View filler = view.findViewById(R.id.fillerView);
				if(filler != null) {
					filler.setOnClickListener(fillerClickListener);
					// Filler height is set in place in the existing layout params and then applied
					// by requestLayout.
					int height = computeFillerHeight(view, filler);
					filler.getLayoutParams().height = height;
					filler.requestLayout();
				}
			}
		}
		// On small screens the radar is also updated at once, without waiting for the delayed
		// refresh.
		if(MWRApplication.isSmallScreen()) {
			refreshFiller();
		}
	}

	private int computeFillerHeight(View view, View filler) {
		int defaultFillerHt = getResources().getDimensionPixelSize(R.dimen.fillerViewDefaultHt);
		int footerHt = getResources().getDimensionPixelSize(R.dimen.footerBarHeight);
		int availableRadarHt = ScreenUtils.getScreenHeight();
		availableRadarHt -= ViewUtils.getStatusBarHeight(getActivity());
		availableRadarHt -= footerHt;
		int remainingHt = availableRadarHt;
		remainingHt -= view.getHeight();
		// The filler's current height is added back because view.getHeight() already includes it.
		// For example, with a screen of 1920, a status bar of 60 and a footer of 120, available is
		// 1740; a view of 1200 with a 300 filler gives 1740 - 1200 + 300 = 840.
		remainingHt += filler.getLayoutParams().height;
		// The lower bound is checked first, so a result below the default filler height becomes
		// the default even if the default exceeds the available height.
		if(remainingHt < defaultFillerHt) {
			remainingHt = defaultFillerHt;
		} else if(remainingHt > availableRadarHt) {
			remainingHt = availableRadarHt;
		}
		return remainingHt;
	}

	/**
	 * Updates filler position and size of radar map.
	 */
	public void refreshFiller() {
		updateRadarFiller(selectedId);
	}

	private void updateRadarFiller(int id) {
		if(!isVisible()) { return; }
		View v = getView();
		if (v == null) {
			return;
		}
		// Looked up each time, so an id that has left the layout falls back to the root view.
		View selectedView = v.findViewById(id);
		if (selectedView == null) {
			selectedView = v;
		}
		View filler = selectedView.findViewById(R.id.fillerView);
		if (filler == null) {
			return;
		}
		int[] pos = new int[2];
		filler.getLocationOnScreen(pos);
		// Converts to coordinates below the status bar; a filler at screen y 900 with a 60 status
		// bar gives y = 840.
		int y = pos[1] - ViewUtils.getStatusBarHeight(getActivity());
		int height = filler.getHeight();
		if(radarFragment != null) {
			radarFragment.updateLayoutForHeight(y, height);
		}
	}

	protected void showAlertsForLocation(WDTLocation location) {
		ArrayList<Fragment> hideFragments = new ArrayList<>();
		ArrayList<Fragment> showFragments = new ArrayList<>();
		int alertCount = AlertUtils.getAlertCount(location);
		boolean lightning = AlertUtils.isLightning(location);
		// Lightning counts as one extra item. A total of 0 opens nothing, 1 opens the single
		// detail screen, and 2 or more (for example one alert plus lightning) opens the list.
		if (alertCount+(lightning?1:0) > 0) {
			if (alertCount + (lightning?1:0) == 1) {
				if (lightning) {
					lightningDetailsFragment.updateSelectedLocation();
					showFragments.add(lightningDetailsFragment);
				} else {
					List<WDTAlert> alerts = location.getAlertSource().getAlerts();
					// With exactly one item and no lightning, that item is the first alert of the
					// location's source.
					WDTAlert alert = alerts.get(0);
					alertDetailsFragment.loadAlert(alert);
					alertDetailsFragment.updateSelectedLocation();
					showFragments.add(alertDetailsFragment);
				}
			} else {
				alertListFragment.updateSelectedLocation();
				showFragments.add(alertListFragment);
			}
		}

		// This panel is always hidden, even when no alert screen is shown.
		hideFragments.add(this);
		FragmentTransitions.showFragments(getActivity().getFragmentManager(),
				showFragments, hideFragments);
	}

	/**
	 * Close this panel, display map in fullscreen mode.
	 */
	protected void openFullscreenRadar() {
		if (radarFragment != null) {
			ArrayList<Fragment> showFragments = new ArrayList<>();
			ArrayList<Fragment> hideFragments = new ArrayList<>();
			hideFragments.add(this);

			radarFragment.showFooter();
			// Drops the panel-driven layout that updateRadarFiller supplies.
			radarFragment.updateLayoutForHeight(0, -1);
			updateRadarLocations();
			slideButtonOut();
			FragmentTransitions.showFragments(getActivity().getFragmentManager(),
					showFragments, hideFragments);
		}
	}

	/**
	 * Overlays the alerts of the current and saved locations on the radar.
	 */
	public void updateRadarLocations() {
		// The set removes alert ids shared by several locations before they reach the radar.
		HashSet<String> overlayProductIds = new HashSet<>();

		// Add current location alerts to overlay products
		WDTLocation currentLocation = LocationManager2.getInstance().getCurrentLocation();
		if (currentLocation != null) {
			overlayProductIds.addAll(currentLocation.getAlertIds());
		}

		// Add other locations alerts to overlay product
		List<WDTLocation> locations = LocationManager2.getInstance().getLocations();
		if (locations != null) {
			for (WDTLocation location : locations) {
				overlayProductIds.addAll(location.getAlertIds());
			}
		}

		// Overlay all alerts for each location
		radarFragment.applyOverlayProducts(overlayProductIds);
	}

	protected void saveRadarSnapshot(final String subject, final String text) {
		final GoogleMap map = radarFragment.getMap();
		if(map != null) {
			// The snapshot is taken only after the map reports that it has loaded.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					map.snapshot(new GoogleMap.SnapshotReadyCallback() {
						@Override
						public void onSnapshotReady(Bitmap bitmap) {
							View view = ViewUtils.getContentView(getActivity());
							Bitmap screenBitmap = BitmapUtils.getViewBitmap(view);
							Canvas canvas = new Canvas(screenBitmap);
							Point origin = new Point(0, 0);
							Paint paint = new Paint();
							// Maps the map view's top-left corner into content-view coordinates so
							// the map image is drawn over its place in the screenshot.
							origin = ViewUtils.getRelativePoint(origin, radarFragment.getMapView(), view);
							canvas.drawBitmap(bitmap, origin.x, origin.y, paint);
							// Subclasses draw their extra content after the map, so it appears on
							// top.
							drawShareImage(canvas, paint);
							BitmapUtils.shareBitmap(getActivity(), screenBitmap, subject, text);
							// The map bitmap is no longer needed once it has been drawn onto the
							// screen bitmap.
							bitmap.recycle();
							// Clears the callback so later map loads do not share again.
							map.setOnMapLoadedCallback(null);
						}
					});
				}
			});
		}
	}

	protected void drawWarningArea() {
		if (radarFragment != null) {
			WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
			// Half-transparent colour: an alpha of 128 out of 255.
			int color = Color.argb(128, 253, 125, 127);
			radarFragment.drawRadius(location.getLatLng(), 10000.0d, color);
		}
	}

	protected void clearRadarOverlay() {
		if (radarFragment != null) {
			// Removes the circle drawn by drawWarningArea.
			radarFragment.clearRadius();
		}
	}

	protected void showRadarProduct(String overlayId) {
		if (radarFragment != null) {
			// Replaces the radar's alert overlay; resetRadar restores the one shown before.
			radarFragment.switchAlertOverlay(overlayId);
		}
	}

	protected void resetRadar() {
		if (radarFragment != null) {
			radarFragment.restorePreviousOverlay();
		}
	}

}
