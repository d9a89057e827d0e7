/*
 * Shows the saved locations and the device's current location as a scrolling list of rows beside a
 * radar view, and opens the forecast, search, edit and settings screens from them.
 * LocationManager2 is the source of data: this fragment observes it, and each notification runs
 * updateFillers, which adds, updates or removes row views by comparing them with getLocations().
 * While resumed, a repeating task pushes every location's settings to SubscriptionSync once a
 * minute. Radar reloads are deferred via the needsRefresh flag, which several paths set and
 * refreshRadar alone consumes. Opening a child screen hides this fragment, and showing it again
 * re-runs the radar and footer setup in onHiddenChanged.
 */
package com.valteno.android.weatherradio.fragments.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationAdapter;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;
import com.valteno.android.weatherradio.fragments.location.weather.MWRDailyForecastFragment;
import com.valteno.android.weatherradio.fragments.settings.MWRSettingsLightningAlertsFragment;
import com.valteno.android.weatherradio.fragments.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.BaseCardHolder;
import unnamed.DateUtils;
import unnamed.FragmentTransitions;
import unnamed.ColorGradient;
import unnamed.LocationEditFragment;
import unnamed.LocationRowView;
import unnamed.LocationSearchFragment;
import unnamed.StringUtils;
import unnamed.SubscriptionManager;
import unnamed.SubscriptionSync;
import unnamed.WeatherPanelFragment;

public class MWRLocationListFragment extends WeatherPanelFragment implements Observer
{
    private LinearLayout locationListView;
    private ScrollView contentScrollView;

    private View currentLocationView;
    private View addLocationView;
    private View fillerView;

    /**
     * Row views for saved locations only, in list order; the current-location, add-location and
     * filler views are tracked separately. Each view's tag is read back as its LocationRowView
     * holder.
     */
    private ArrayList<View> locationViews;

    /**
     * Non-null only while a long-pressed row's edit/delete menu is open, which keeps a second long
     * press from starting another one.
     */
    private ActionMode actionMode;

    private ToolbarButton addLocationButton;
	private ToolbarButton shareButton;
	private ToolbarButton settingsButton;
    private ToolbarButton lightningButton;

    /**
     * Row id given to the current-location row, distinct from the index 0 and up that
     * createLocationView gives saved rows.
     */
    private final int currentLocationId = -2;

    private MWRDailyForecastFragment forecastFragment;
    private Handler handler;

    /**
     * Lets onResume force one radar reload in the fragment's lifetime, the first time
     * radarFragment is available.
     */
    private boolean needsInitialLoad = true;
    private boolean hasCurrentLocationView = false;
    private boolean hasAddLocationView = false;
    /**
     * Starts true so the first refreshRadar reloads; clearRadarForReload and
     * refreshIfNotFullscreen set it again, and refreshRadar clears it after reloading.
     */
    private boolean needsRefresh = true;

    /**
     * One minute in milliseconds, given DateUtils.millisPerMinute.
     */
    int refreshInterval = 1 * DateUtils.millisPerMinute;
    /**
     * Pushes the current and saved locations' settings, then re-posts itself, so it repeats every
     * refreshInterval until onPause removes it from the handler.
     */
    private Runnable refreshTask = new Runnable()
    {
        public void run()
        {
            pushCurrentLocation();
            pushSavedLocations();
            handler.postDelayed(refreshTask, refreshInterval); // schedule next update
        }
    };

    private ToolbarButtonList footerBar = null;

    /**
     * Adds the child on top in fragmentContainer2 and hides this fragment in the same transaction,
     * so the list keeps its state, and records the step on the back stack under the given tag.
     */
    private void showFragment(Fragment fragment, String tag)
    {
        FragmentManager manager = this.getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(
                R.animator.scalein_enter,
                R.animator.scaleout_exit,
                R.animator.scaleout_enter,
                R.animator.scalein_exit);
        transaction.add(R.id.fragmentContainer2, fragment);
        transaction.hide(this);
        transaction.addToBackStack(tag);
        transaction.commit();
        // Depending on MWRApplication.isSmallScreen(), the footer either slides out or an overlay
        // is shown while the child fragment is open.
        if (MWRApplication.isSmallScreen())
            slideFooterOut();
        else
            showOverlay();
    }

    public MWRLocationListFragment()
    {

    }

    private View.OnClickListener addLocationListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The subscription decides whether another location may be added; when it refuses, the
            // click does nothing.
            if (SubscriptionManager.getInstance().canAddLocation())
                showLocationSearch();
        }
    };

    private View.OnClickListener shareListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            saveRadarSnapshot("Weather Radio screenshot", null);
        }
    };

    public void showSettings(SettingsFragment settingsFragment)
    {
        this.showFragment(settingsFragment, "settingsFragmentTag");
    }


    /**
     * A new SettingsFragment is made on each click; lightning alerts below use the same back-stack
     * tag.
     */
    private View.OnClickListener settingsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            SettingsFragment settingsFragment = new SettingsFragment();
            showSettings(settingsFragment);
        }
    };

    private View.OnClickListener lightningListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MWRSettingsLightningAlertsFragment lightningFragment = new MWRSettingsLightningAlertsFragment();
            showFragment(lightningFragment, "settingsFragmentTag");
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Rows whose location is named "Add Location..." get no context menu. The
            // current-location and add-location rows are built with no long-click listener, so
            // only saved rows reach here.
            if (!"Add Location...".equals(((LocationRowView)view.getTag()).getLocation().getName())) {
                if (actionMode == null) {
                    highlightView(view);
                    actionMode = getActivity().startActionMode(actionModeCallback);
                    // The row view rides on the action mode's tag so onActionItemClicked knows
                    // which location to edit or delete.
                    actionMode.setTag(view);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * A tap on a row opens that location's forecast; navigateListener instead selects the location
     * and shows its alerts without leaving the list.
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View rowView) {
            clearRadarForReload();
            openLocationFromView(rowView);
        }
    };

    private View.OnClickListener navigateListener = new View.OnClickListener() {
        @Override
        public void onClick(View rowView) {
            clearRadarForReload();
            WDTLocation location = ((LocationRowView)rowView.getTag()).getLocation();
            selectLocation(location);
            showAlertsForLocation(location);
        }
    };

    private void highlightView(View rowView) {
        rowView.setSelected(true);
        rowView.setBackgroundResource(com.valteno.android.weatherradio.R.drawable.shape_location_selected);
    }

    /**
     * Clears the radar overlay and marks the radar as needing a reload. The reload happens the
     * next time refreshRadar runs.
     */
    public void clearRadarForReload() {
        radarFragment.clearOverlay();
        needsRefresh = true;
    }

    /**
     * Context menu for a long-pressed saved row; the row comes back from mode.getTag().
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_location, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean handled = false;
            View rowView = (View) mode.getTag();
            switch (item.getItemId())
            {
                case R.id.actionEdit:
                    editLocation(rowView);
                    handled = true;
                    break;

                case R.id.actionDelete:
                    confirmRemoveLocation(rowView);
                    handled = true;
                    break;

                default:
                    break;
            }

            // The menu closes only after Edit or Delete; any other item leaves it open.
            if (handled)
                mode.finish();

            return handled;
        }

        public void onDestroyActionMode(ActionMode mode)
        {
            // Clearing the field lets the next long press start a new menu, and
            // updateListItemLabels re-applies the gradient colours to every row once the selection
            // ends.
            actionMode = null;
            updateListItemLabels();
        }
    };

    @Override
    protected void setupViews()
    {
        this.addItemId(R.id.locationListView);
        this.setSelectedId(R.id.locationListView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Made here rather than in onCreateView so the row list and the handler running
        // refreshTask exist before any view or resume code uses them.
        locationViews = new ArrayList<View>();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_locationlist, container, false);
        locationListView = (LinearLayout) view.findViewById(R.id.locationListView);
        // The current-location row is inflated once per view creation but joins the list only when
        // updateFillers finds a current location.
        currentLocationView = inflater.inflate(R.layout.listitem_location, null);
        fillerView = inflater.inflate(R.layout.include_filler_view, null);
        contentScrollView = (ScrollView)view.findViewById(R.id.contentScrollView);

        // Needs locationListView and contentScrollView, which are looked up just above.
        updateFillers();

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The forecast fragment sits in the activity's layout, so it can only be found once the
        // activity exists; navigateToLocation depends on it.
        forecastFragment = (MWRDailyForecastFragment)getActivity().getFragmentManager().findFragmentById(R.id.dailyForecastFragment);

        refreshRadar();
        registerObserver();

        // Runs the same show path used when the fragment is unhidden, so the first display gets
        // the display mode, radar and footer set up.
        onHiddenChanged(false);
    }

    private void registerObserver() {
        LocationManager2.getInstance().addObserver(this);
    }

    private void unregisterObserver() {
        LocationManager2.getInstance().deleteObserver(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops LocationManager2 notifications once the views that update() changes are gone.
        unregisterObserver();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs the push task at once and then every minute while resumed.
        handler.post(refreshTask);

        if (needsInitialLoad && radarFragment != null)
        {
            radarFragment.reload();
            needsInitialLoad = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Drops the location saved by openLocationFromView when the fragment pauses.
        removeRestoreData("restoreLocation");

        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(null);
    }

    @Override
    public ArrayList<BaseCardHolder> getRows()
    {
        // Cards in order: a header card, the current-location row if shown, then each saved row;
        // the add-location placeholder is not included.
        ArrayList<BaseCardHolder> cardHolders = new ArrayList<BaseCardHolder>();

        cardHolders.add(new BaseCardHolder("Current Weather Conditions for your locations..."));

        if (hasCurrentLocationView)
            cardHolders.add((BaseCardHolder) currentLocationView.getTag());

        for (View locationView : locationViews)
        {
            cardHolders.add((BaseCardHolder) locationView.getTag());
        }
        return cardHolders;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (hidden)
        {
            // A context menu left open on a hidden list would act on rows the user can't see, so
            // it is closed here.
            if (actionMode != null)
            {
                actionMode.finish();
                actionMode = null;
            }
        }
        else
        {
            MWRMainActivity activity = (MWRMainActivity) getActivity();
            if (activity != null)
            {
                activity.setDisplayMode(MWRMainActivity.DisplayMode.LOCATION_LIST);
            }

            // The overlay is cleared and the radar reset before refreshRadar, which also reloads
            // when needsRefresh is set.
            clearRadarOverlay();
            resetRadar();

            refreshRadar();
            showFooter();
        }
    }

    public void updateFillers() {
        // The filler is taken out first and re-added last so it always stays the bottom view,
        // below any rows added in between.
        locationListView.removeView(fillerView);
        // The current-location row is added once, at the top; later changes to it are redrawn by
        // update() through updateDisplay rather than rebuilt here.
        if (!hasCurrentLocationView) {
            WDTLocation currentLocation = LocationManager2.getInstance().getCurrentLocation();
            if (currentLocation != null) {
                LocationRowView currentLocationHandler = new LocationRowView(currentLocation, currentLocationId, currentLocationView, selectListener, navigateListener, null);
                currentLocationHandler.showIndicator();
                currentLocationHandler.setScrollView(contentScrollView);
                locationListView.addView(currentLocationView, 0);
                hasCurrentLocationView = true;
            }
        }
        List<WDTLocation> locations = LocationManager2.getInstance().getLocations();

        //find listItems that are in the current locations list
        List<String> identifiers = new ArrayList<String>();
        for (WDTLocation location : locations) {
            identifiers.add(location.getTileName());
        }

        List<String> matches = new ArrayList<String>();
        List<View> removals = new ArrayList<View>();
        // Rows are matched by tile name. For example, with rows for A and B and locations B and C,
        // A's view is removed and its observer dropped, B is updated and C is appended.
        for (View view : locationViews) {
            LocationRowView holder = (LocationRowView)view.getTag();
            WDTLocation viewLocation = holder.getLocation();

            // matches keeps every existing tile name, removed ones included; removed names are no
            // longer in locations, so they never match below.
            matches.add(viewLocation.getTileName());
            if (!identifiers.contains(viewLocation.getTileName())) {
                locationListView.removeView(view);
                holder.unregisterObserver();
                removals.add(view);
            }
        }


        // Removals are collected and applied after the loop, since removing from locationViews
        // while iterating it would throw ConcurrentModificationException.
        locationViews.removeAll(removals);

        /* update existing views with the new data, or add new views for added locations */
        for (WDTLocation newLocation : locations) {
            if (matches.contains(newLocation.getTileName())) {
                updateLocationEntry(newLocation);
            }
            else {
                // A new row's index is the count of rows after removals, so in the example above C
                // gets index 1.
                View rowView = createLocationView(newLocation, locationViews.size());
                locationListView.addView(rowView);
            }
        }

        updateAddLocationView();
        locationListView.addView(fillerView);

        updateListItemLabels();
        attachLayoutListener();
    }

    private void updateAddLocationView() {
        // The placeholder row appears only when no saved locations exist and goes away as soon as
        // one does; the flag stops it being added twice.
        if (locationViews.size() == 0 && !hasAddLocationView) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addLocationView = inflater.inflate(R.layout.listitem_add_location, null);
            LocationRowView locationRowHandler = new LocationRowView(null, 0, addLocationView, addLocationListener, null, null);
            locationRowHandler.setScrollView(contentScrollView);
            locationListView.addView(addLocationView);
            hasAddLocationView = true;
        }

        if (locationViews.size() > 0 && hasAddLocationView) {
            locationListView.removeView(addLocationView);
            addLocationView = null;
            hasAddLocationView = false;
        }
    }

    private void updateListItemLabels() {
        // Counts every coloured row, current and add-location included, for example 1 current plus
        // 3 saved gives 4.
        int locationCount = locationViews.size() + (hasCurrentLocationView ? 1 : 0);
        locationCount += hasAddLocationView ? 1 : 0;
        // The gradient never has fewer than 8 colours, so in that example 8 are made and rows use
        // labels 0 to 3; with more than 8 rows there is one colour per row.
        locationCount = locationCount < 8 ? 8 : locationCount; // at least 8 gradient steps
        String[] labels = ColorGradient.createColorGradient(locationCount);

        int labelIndex = 0;
        // Colours go in list order: the current row first, then the placeholder, then saved rows,
        // matching their order on screen.
        if (hasCurrentLocationView) {
            LocationRowView currentLocationRowHandler = (LocationRowView)currentLocationView.getTag();
            currentLocationRowHandler.setColorHex(labels[labelIndex++]);
        }

        if (hasAddLocationView) {
            LocationRowView addLocationHandler = (LocationRowView) addLocationView.getTag();
            addLocationHandler.setColorHex(labels[labelIndex++]);
        }

        for (View view : locationViews) {
            ((LocationRowView)view.getTag()).setColorHex(labels[labelIndex]);
            labelIndex++;
        }
    }

    @Override
    protected void attachLayoutListener() {
        super.attachLayoutListener();
        boolean canAddLocation = SubscriptionManager.getInstance().canAddLocation();
        if (addLocationButton != null) {
            // The add button exists only after showFooter has built the footer; before then this
            // step is skipped.
            addLocationButton.setEnabled(canAddLocation);
        }
    }

    public void refreshRadar()
    {
        if (radarFragment != null)
        {
            // Without needsRefresh set the radar is only reset, not reloaded.
            if (needsRefresh)
            {
                radarFragment.reload();
                needsRefresh = false;
            }
            resetRadar();
        }
    }

    @Override
    public void showFooter()
    {
        // Buttons are built once and the same list is handed to the footer on each show: lightning
        // and add on the left, share and settings on the right.
        if (this.footerBar == null) {
            lightningButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_lightning,
                    lightningListener,
                    ToolbarButton.Side.LEFT,
                    getResources().getString(R.string.buttonLightningContentDesc));
            addLocationButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_plus,
                    addLocationListener,
                    ToolbarButton.Side.LEFT,
                    getResources().getString(R.string.buttonAddLocationContentDesc));
            shareButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_share,
                    shareListener,
                    ToolbarButton.Side.RIGHT,
                    getResources().getString(R.string.buttonShareContentDesc));
            settingsButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_settings,
                    settingsListener,
                    ToolbarButton.Side.RIGHT,
                    getResources().getString(R.string.buttonSettingsContentDesc));

            this.footerBar = new ToolbarButtonList(ToolbarButtonList.Mode.LEFTRIGHT);
            this.footerBar.add(lightningButton);
            this.footerBar.add(addLocationButton);
            this.footerBar.add(shareButton);
            this.footerBar.add(settingsButton);
        }

        footerFragment.showButtons(this.footerBar);
    }

    private void selectLocation(WDTLocation location) {
        LocationManager2.getInstance().selectLocation(location);
    }

    private void openLocationFromView(View rowView) {
        WDTLocation location = ((LocationRowView)rowView.getTag()).getLocation();
        // Stores the opened location in JSON form under "restoreLocation"; onPause removes it
        // again.
        saveRestoreData("restoreLocation", WDTLocationAdapter.toJsonObject(location));

        navigateToLocation(location);
    }


    private void navigateToLocation(WDTLocation location) {
        selectLocation(location);
        // The forecast is reset after the new location is selected and before it is shown, so it
        // doesn't display the previous location first.
        forecastFragment.reset();

        ArrayList<Fragment> fragmentsToShow = new ArrayList<Fragment>();
        fragmentsToShow.add(forecastFragment);
        ArrayList<Fragment> fragmentsToHide = new ArrayList<Fragment>();
        fragmentsToHide.add(this);
        FragmentTransitions.showFragments(getActivity().getFragmentManager(), fragmentsToShow, fragmentsToHide);
    }

    private void pushCurrentLocation() {
        WDTLocation currentLocation = LocationManager2.getInstance().getCurrentLocation();
        if (currentLocation != null) {
            SubscriptionSync.getInstance().applyLocationSettings(currentLocation);
        }
    }

    private void pushSavedLocations() {
        List<WDTLocation> locations = LocationManager2.getInstance().getLocations();
        // Each saved location is pushed one at a time; an empty list pushes nothing.
        for (int index = 0; index < locations.size(); index++) {
            SubscriptionSync.getInstance().applyLocationSettings(locations.get(index));
        }
    }

    private View createLocationView(WDTLocation location, int index) {
        // Uses the application context's inflater rather than the activity's, so rows can be made
        // without depending on getActivity().
        LayoutInflater inflater = (LayoutInflater)MWRApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View locationView = inflater.inflate(R.layout.listitem_location, null);
        LocationRowView locationRowHandler = new LocationRowView(location, index, locationView, selectListener, navigateListener, longClickListener);
        locationRowHandler.setScrollView(contentScrollView);
        // The view joins locationViews here, but the caller must still add it to locationListView.
        locationViews.add(locationView);
        return locationView;
    }

    /* Update location fields in an existing view with new data */
    private void updateLocationEntry(WDTLocation newLocation) {
        // Rows are updated only for locations with an identifier; every row whose identifier
        // equals it gets the new data, and none does if rows were matched by tile name but
        // identifiers differ.
        if (!StringUtils.isEmptyOrNullString(newLocation.getIdentifier())) {
            for (View view : locationViews) {
                LocationRowView holder = (LocationRowView) view.getTag();
                WDTLocation viewLocation = holder.getLocation();
                if (newLocation.getIdentifier().equals(viewLocation.getIdentifier())) {
                    holder.setLocation(newLocation);
                }
            }
        }
    }

    public void showLocationSearch() {
        LocationSearchFragment searchFragment = new LocationSearchFragment();
        showFragment(searchFragment, "locationSearchFragmentTag");
    }

    private void editLocation(View rowView) {
        WDTLocation location = ((LocationRowView) rowView.getTag()).getLocation();
        LocationEditFragment editFragment = new LocationEditFragment();
        editFragment.setLocation(location);
        showFragment(editFragment, "MWRLocationEditFragment");
    }

    /* Ask for confirmation to remove a user location */
    private void confirmRemoveLocation(View rowView) {
        final LocationRowView rowHandler = ((LocationRowView)rowView.getTag());
        final WDTLocation location = rowHandler.getLocation();
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format("Remove %s?", location.getName()))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        ((MWRMainActivity) getActivity()).getPopupInfo().showMessage("Removing location " + location.getName());
                        // The row stops observing before removal starts. Its view is not removed
                        // here; updateFillers drops it once the location no longer appears in
                        // getLocations().
                        rowHandler.unregisterObserver();
                        LocationManager2.getInstance().removeLocation(location, new LocationManager2.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // The dialog is dismissed in the callback whatever the result; the
                                // "Removing location" message stays until the next update() hides
                                // it.
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void dismissStatusMessage() {
        Activity activity = this.getActivity();
        if (activity != null) {
            ((MWRMainActivity)activity).getPopupInfo().hide();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // A STATIC event pushes the saved locations, and any other location event pushes the
        // current location. In both cases the rows are then rebuilt, and the current row redrawn
        // with its location's name.
        if (data instanceof LocationManager2.LocationEvent) {
            // The event is compared with STATIC by equals, so any other LocationEvent value takes
            // the current-location branch.
            if (data.equals(LocationManager2.LocationEvent.STATIC)) {
                pushSavedLocations();
            } else {
                pushCurrentLocation();
            }
            updateFillers();
            if (hasCurrentLocationView) {
                ((LocationRowView) currentLocationView.getTag()).updateDisplay();
            }
            // A hidden list doesn't touch the radar; onHiddenChanged refreshes it when the list is
            // shown again.
            if (this.isVisible()) {
                refreshRadar();
            }
        }
        // Runs on every notification, event or not, hiding the popup shown while a location is
        // removed.
        dismissStatusMessage();
    }

    /**
     * Marks the radar stale unless the activity is in fullscreen mode. The reload happens on the
     * next refreshRadar.
     */
    public void refreshIfNotFullscreen() {
        MWRMainActivity activity = (MWRMainActivity)getActivity();
        if (activity != null) {
            // In fullscreen the flag is left alone, so no reload is queued there; with no activity
            // attached nothing happens.
            if (activity.getDisplayMode() != MWRMainActivity.DisplayMode.FULLSCREEN) {
                needsRefresh = true;
            }
        }
    }
}
