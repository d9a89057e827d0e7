/*
 * Runs the radar map screen. It hosts a Google map in a child MapFragment and draws an animated
 * weather tile overlay over it, built from an overlay product id plus a base layer (radar or
 * clouds). Location markers, storm reports and lightning sit on top of the map. Choices made in
 * the overlays panel, the settings sheet and the footer buttons are saved through WDTPrefs and
 * lead back to reloadOverlay, which rebuilds the overlay from MapLayerManager, reconfigures the
 * controllers and schedules the next timed refresh. The map arrives asynchronously:
 * createMapFragment requests it, setupMap stores it and places the camera, and the first overlay
 * is drawn once the map reports it has loaded. Hiding the fragment tears down the map and its
 * overlay, and showing it builds them again.
 */
package com.valteno.android.weatherradio.fragments.radar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.googlemapslib.AnimatedTileOverlay;
import com.valteno.android.googlemapslib.AnimationCallback;
import com.valteno.android.googlemapslib.MapLayerManager;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;
import com.valteno.android.weatherradio.fragments.radar.controllers.MWRLightningController;
import com.valteno.android.weatherradio.fragments.radar.controllers.MWRStormReportController;
import com.valteno.android.weatherradio.gui.MWRScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.AudioPlayerFragment;
import unnamed.BitmapUtils;
import unnamed.DateUtils;
import unnamed.MapCameraUtils;
import unnamed.PrefsHelper;
import unnamed.ResourceUtils;
import unnamed.StringUtils;
import unnamed.BaseCardHolder;
import unnamed.SubscriptionManager;

/**
 * The camera-change interface lets every pan or zoom reach the overlay and both controllers
 * through onCameraChange.
 */
public class MWRRadarFragment extends AudioPlayerFragment implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnInfoWindowClickListener {

    /**
     * Delay between self-posted overlay reloads: five times DateUtils.millisPerMinute, used by
     * reloadOverlay when it posts loopFrameRunnable.
     */
    private final long loopDelayMs = 5 * DateUtils.millisPerMinute;
    /**
     * True while updateLayoutForHeight is in its full-map state (height -1). It guards the move of
     * mapContainer between scrollContent and outerLayout so the move happens once per transition,
     * not on every call.
     */
    private boolean mapLayoutAttached = false;
    /**
     * Flipped as soon as a show or hide animation starts, not when it ends, so a quick second tap
     * on the settings button reads the state it is heading to.
     */
    private boolean overlaySettingsVisible = false;
    private boolean myLocationEnabled = false;
    /**
     * Set by moveToLocation when no map exists yet. setupMap then calls restoreMapPosition instead
     * of zooming to the US bounds.
     */
    private boolean initialCameraPending = false;
    /**
     * restoreMapPosition sets this after it moves the camera, and any later moveCamera clears it.
     * onPause writes the position back only while it is true.
     */
    private boolean cameraUpdatePending = false;

    /**
     * Markers for the stored locations. refreshLocationMarkers removes and re-adds all of them on
     * every refresh.
     */
    private ArrayList<Marker> locationMarkers = new ArrayList<Marker>();
    /**
     * Azure marker for the current location, removed and re-added by updateCurrentLocationMarker.
     */
    private Marker locationMarker;
    /**
     * At most one radius circle exists; drawRadius removes the previous one before adding another.
     */
    private Circle radiusCircle;
    /**
     * Created lazily by reloadOverlay and set to null by cancelOverlayLoad, so it exists only
     * while a refresh is posted.
     */
    private Handler handler;

    /**
     * Derived from the opacity slider as 1 minus progress/100 and handed to the overlay's
     * setTransparency; it starts at 0.5.
     */
    private float overlayTransparency = 0.5f;
    /**
     * One of the two base-layer strings from resources (radar or clouds). It is saved under
     * "iMapBaseLayer" and passed to every MapLayerManager layer lookup.
     */
    private String baseLayer;
    /**
     * Current overlay id. "overlaynone" means no product. Ids starting with "alertType:" select an
     * alert layer; any other id is a product layer.
     */
    private String overlayProduct;
    /**
     * The id restorePreviousOverlay goes back to. switchAlertOverlay and overlayChangeListener
     * write it.
     */
    private String previousProduct;
    /**
     * Toggled by the play button. It is passed to the overlay's setTimeMode, and it decides
     * whether the settings sheet shows the opacity controls.
     */
    private boolean loopPlaying = false;
    private boolean overlayLegendShown = false;

    /**
     * The overlay currently on the map, taken from MapLayerManager. It is null when nothing is
     * loaded. reloadOverlay replaces it only after cancelOverlayLoad has reset the old one.
     */
    private AnimatedTileOverlay overlayManager;
    /**
     * Child map fragment. It is null while this fragment is hidden and rebuilt by
     * createMapFragment when it is shown.
     */
    private MapFragment mapFragment;
    /**
     * Time of the frame last reported by onFrameChanged. It is used for the title and the share
     * text; while it is null the title carries no time.
     */
    private WDTDate date;
    /**
     * Null until onMapReady delivers the map, and again after destroyMapFragment, so most callers
     * check it first.
     */
    public GoogleMap map;
    public MWRScrollView mapScrollView;
    private FrameLayout outerLayout;
    private LinearLayout scrollContent;
    private View overlaySettingsLayout;

    private View mapContainer, mapScrollViewFiller, headerBarView, headerBarFiller;
    private MWRWeatherOverlaysPanel overlaysPanel;
    private View overlayLegend, baseLayerLegend, opacityLabel;
    private ImageView baseLayerLegendColors, baseLayerLegendText, overlayLegendColors, overlayLegendText;
    private ProgressBar animationProgress;
    private RadioGroup baseMapSegment, weatherLayerSegment;
    private SeekBar opacitySeekBar;
    private Switch stormReportsSwitch, lightningSwitch;
    private Button lightningPurchaseButton;

    private ToolbarButtonList footerButtons;
    private ToolbarButton locationButton, playButton, layersButton, shareButton, settingsButton;

    private MWRStormReportController stormReportController;
    private MWRLightningController lightningController;

    /**
     * Registered in onCreate and removed in onDestroy. Each notification from the location manager
     * rebuilds all location markers, which does nothing while there is no map.
     */
    private Observer locationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            refreshLocationMarkers();
        }
    };

    /**
     * Posted by reloadOverlay. Running it calls reloadOverlay again, which posts it once more, and
     * it also re-places the current-location marker.
     */
    private Runnable loopFrameRunnable = new Runnable() {
        @Override
        public void run() {
            reloadOverlay();
            updateCurrentLocationMarker();
        }
    };

    private MWRWeatherOverlaysPanel.OverlayChangedListener overlayChangeListener = new MWRWeatherOverlaysPanel.OverlayChangedListener() {
        @Override
        public void onOverlayChanged(String productId) {
            // The old id is kept so a reload happens only on a real change. applyOverlayState
            // replays the current id through here, which updates the legend without reloading.
            String oldId = overlayProduct;
            overlayProduct = productId;

            // Alert ids are transient: they are neither saved nor recorded as the previous
            // product, so the next launch restores the last plain product.
            if(!overlayProduct.startsWith("alertType:"))
            {
                //save the selected overlay to shared preferences.
                WDTPrefs.setStringForKey(overlayProduct, "mapSevereOvlyProduct");
                WDTPrefs.save();
                // It is also the overlay restorePreviousOverlay returns to.
                previousProduct = overlayProduct;
            }

            // The legend is refreshed even when the id is unchanged.
            updateLegendImages(productId);
            showOverlayLegend();

            if(!overlayProduct.equals(oldId)) {
                reloadOverlay();
            }
        }
    };

    /**
     * Shared by both radio groups and told apart by group id. The base-map group sets the Google
     * map type; the weather-layer group sets the base layer and its legend.
     */
    private RadioGroup.OnCheckedChangeListener segmentCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(group.getId() == R.id.segmentBaseMap) {
                // Roads is the fallback when the checked id matches neither button.
                int mapType = GoogleMap.MAP_TYPE_NORMAL;
                switch(checkedId) {
                    case R.id.roads:
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        break;
                    case com.google.android.gms.R.id.satellite:
                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                        break;
                }

                // The choice is saved even without a map, and setupMap applies the saved type to
                // the next map.
                if(map != null) {
                    map.setMapType(mapType);
                }
                WDTPrefs.setIntForKey(mapType, "mapType");
                WDTPrefs.save();
            }
            else if(group.getId() == R.id.segmentWeatherLayer) {
                // If neither button matches, baseLayer keeps its old value, which is still saved
                // and reloaded below.
                switch(checkedId) {
                    case R.id.radar:
                        baseLayer = getString(R.string.radarBaseLayer);
                        baseLayerLegendColors.setImageResource(com.valteno.android.weatherradio.R.drawable.map_legend_radar_colors);
                        baseLayerLegendText.setImageResource(com.valteno.android.weatherradio.R.drawable.map_legend_radar_text);
                        baseLayerLegendText.setColorFilter(Color.argb(255, 0, 0, 0));
                        break;
                    case R.id.clouds:
                        baseLayer = getString(R.string.cloudsBaseLayer);
                        baseLayerLegendColors.setImageResource(com.valteno.android.weatherradio.R.drawable.map_legend_clouds_colors);
                        baseLayerLegendText.setImageResource(com.valteno.android.weatherradio.R.drawable.map_legend_clouds_text);
                        baseLayerLegendText.setColorFilter(Color.argb(255, 0, 0, 0));
                        break;
                }
                WDTPrefs.setStringForKey(baseLayer, "iMapBaseLayer");
                WDTPrefs.save();
                // The base layer is part of the layer lookup, so the overlay must be rebuilt.
                // RadioGroup.check calls in applyPreferences reach this point only when they
                // change the selection.
                reloadOverlay();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener switchCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView == stormReportsSwitch) {
                WDTPrefs.setBooleanForKey(isChecked, "showStormReports");
                WDTPrefs.save();
            }
            else if(buttonView == lightningSwitch) {
                WDTPrefs.setBooleanForKey(isChecked, "showLightning");
                WDTPrefs.save();
            }
            // refreshControllers reads both booleans back from WDTPrefs, so they are written
            // before it runs.
            refreshControllers();
        }
    };

    private SeekBar.OnSeekBarChangeListener opacityListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The value is only stored while dragging. For example, progress 80 gives 1 - 0.8 =
            // 0.2. It is applied when the drag ends.
            overlayTransparency = 1.0f - (progress / 100.0f);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // With no overlay the value stays in the field and is neither applied nor saved;
            // reloadOverlay applies it to the next overlay.
            if(overlayManager != null) {
                overlayManager.setTransparency(overlayTransparency);
                WDTPrefs.setFloatForKey(overlayTransparency, "mapOverlayTransparency");
                WDTPrefs.save();
            }
        }
    };

    //handles tile overlay progress updates
    private AnimationCallback overlayProgressListener = new AnimationCallback() {

        // Index 0 shows the bar and sets its maximum, and index equal to count hides it. With
        // count 6, index 0 shows the bar with max 6, indexes 1 to 5 advance it, and index 6 hides
        // it.
        @Override
        public void onProgress(int index, int count) {

            // Ignored before the views exist or after cancelOverlayLoad has cleared the overlay.
            if(animationProgress != null && overlayManager != null) {
                if(index == 0) {
                    animationProgress.setVisibility(View.VISIBLE);
                    animationProgress.setMax(count);
                }

                //update footer play button
                playButton.updateProgress(index);

                animationProgress.setProgress(index);

                if (index == count) {
                    animationProgress.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The frame time goes to the lightning title while a lightning controller exists,
        // otherwise to the header title. The cast expects the callback to pass a
        // GregorianCalendar.
        @Override
        public void onFrameChanged(Calendar calendar) {
            date = new WDTDate((GregorianCalendar) calendar);
            String title = buildMapTitle();

            if(lightningController != null) {
                setLightningTitle(title);
            }
            else {
                setHeaderTitle(title);
            }
        }

        @Override
        public void onRequestFailed() {
            // A failed request drops the overlay and its posted refresh. Because overlayManager is
            // then null, the next camera change calls reloadOverlay.
            cancelOverlayLoad();
        }
    };

    View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the blue "my location" layer. Padding keeps the map's own controls clear of
            // the legends: top padding equals the overlay legend's height only while my-location
            // is on, bottom padding always equals the base legend's height. Without a map, e.g.
            // before it has loaded, the tap does nothing.
            if(map == null) {
                return;
            }
            myLocationEnabled = !myLocationEnabled;
            map.setMyLocationEnabled(myLocationEnabled);

            int baseLegendHeight = baseLayerLegend.getHeight();
            if(myLocationEnabled == true) {
                int overlayLegendHeight = overlayLegend.getHeight();
                map.setPadding(0, overlayLegendHeight, 0, baseLegendHeight);

                locationButton.showSelected();
                // Turning the layer on also re-places the current-location marker.
                updateCurrentLocationMarker();
            }
            else {
                map.setPadding(0, 0, 0, baseLegendHeight);

                locationButton.reset();
            }
        }
    };

    View.OnClickListener loopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap flips the mode. Stopping hides the progress bar and resets the button;
            // starting puts the button into a loading state for 6 frames.
            loopPlaying = !loopPlaying;

            if(loopPlaying == false) {
                animationProgress.setVisibility(View.INVISIBLE);
                playButton.reset();
            }
            else {
                playButton.startLoading(6);
            }

            // Frame count 6 matches the count reloadOverlay sets and the count given to
            // playButton.startLoading. setTimeMode switches the overlay between looping and a
            // single frame.
            if(overlayManager != null) {
                overlayManager.setFrameCount(6);
                overlayManager.setTimeMode(loopPlaying);
            }
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareRadarSnapshot();
        }
    };

    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!overlaySettingsVisible) {
                showOverlaySettings();
            }
            else {
                hideOverlaySettings();
            }
        }
    };

    View.OnClickListener layersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            overlaysPanel.toggle();
        }
    };

    /**
     * Shown only to users without the lightning subscription. It closes the settings sheet first,
     * then opens the "Lightning Alerts" settings page if an activity is attached.
     */
    View.OnClickListener lightningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(overlaySettingsVisible) {
                hideOverlaySettings();
            }

            MWRMainActivity mainActivity = (MWRMainActivity) getActivity();
            if(mainActivity != null) {
                mainActivity.showSettingsFragment("Lightning Alerts");
            }
        }
    };

    /**
     * A tap on the panel or on the sheet's background collapses the panel and closes the sheet.
     * updateLayoutForHeight also calls it directly when leaving the full-map state.
     */
    View.OnClickListener overlayPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(overlaysPanel.isExpanded()) {
                overlaysPanel.toggle();
            }
            if(overlaySettingsVisible) {
                hideOverlaySettings();
            }
        }
    };

    // ================================================================
    // Private Methods
    // ================================================================

    private void showOverlaySettings() {
        // Check subscription state to see if lightning purchase should be shown.
        updateLightningUi();

        // The opacity slider and its label appear only while the loop is playing; otherwise they
        // are GONE.
        int visibility = View.GONE;
        if(loopPlaying){
            visibility = View.VISIBLE;
        }

        opacitySeekBar.setVisibility(visibility);
        opacityLabel.setVisibility(visibility);


        // The sheet scales and fades in to full size with an overshoot. It becomes VISIBLE at
        // animation start because hideOverlaySettings leaves it GONE.
        overlaySettingsLayout.animate().scaleX(1).scaleY(1).alpha(1f).setInterpolator(new OvershootInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                overlaySettingsLayout.setVisibility(View.VISIBLE);
            }
        });
        overlaySettingsVisible = true;
    }

    private void hideOverlaySettings() {
        // setListener replaces the show listener on the same animator. The view turns GONE only
        // when the anticipate animation ends, so the shrink stays visible.
        overlaySettingsLayout.animate().scaleX(0).scaleY(0).alpha(0f).setInterpolator(new AnticipateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overlaySettingsLayout.setVisibility(View.GONE);
            }
        });
        overlaySettingsVisible = false;
    }

    /**
     * The views are bound in onCreateView and initOverlaySettings instead.
     */
    @Override
    protected void setupViews() {
    }

    //show footer bar
    @Override
    public void showFooter() {

        // The buttons are built once and reused by later calls. They appear in the order location,
        // play, layers, share, settings.
        if(footerButtons == null) {
            locationButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_location, com.valteno.android.weatherradio.R.drawable.footer_button_locationselected, locationClickListener, ToolbarButton.Side.NA, "Location");
            playButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_play, com.valteno.android.weatherradio.R.drawable.footer_button_stop, loopClickListener, ToolbarButton.Side.NA, getResources().getString(R.string.buttonMapLoopButtonContentDesc));
            layersButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.statelist_button_map_layers, layersClickListener, ToolbarButton.Side.NA, getResources().getString(R.string.buttonMapOverlaysButtonContentDesc));
            shareButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_share, shareClickListener, ToolbarButton.Side.NA, getResources().getString(R.string.buttonMapShareButtonContentDesc));
            settingsButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_settings, settingsClickListener, ToolbarButton.Side.NA, getResources().getString(R.string.buttonMapSettingsButtonContentDesc));

            //create a button list for the footer
            footerButtons = new ToolbarButtonList(ToolbarButtonList.Mode.SINGLE);

            //add buttons to the list
            footerButtons.add(locationButton);
            footerButtons.add(playButton);
            footerButtons.add(layersButton);
            footerButtons.add(shareButton);
            footerButtons.add(settingsButton);
        }

        //add button list to the static footer fragment
        footerFragment.showButtons(footerButtons);
    }


    @Override
    public void onCreate(Bundle state) {
        // The observer is registered before any view or map exists; refreshLocationMarkers does
        // nothing until setupMap provides a map.
        super.onCreate(state);

        LocationManager2.getInstance().addObserver(locationObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment's life ends here: it stops following the locations, and its overlay and
        // the overlay's self-posting refresh stop with it.
        LocationManager2.getInstance().deleteObserver(locationObserver);
        cancelOverlayLoad();
    }

    @Override
    public ArrayList<BaseCardHolder> getRows() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Only views are bound here. The map fragment is created later, in onActivityCreated.
        View mapView = layoutInflater.inflate(R.layout.fragment_radar, viewGroup, false);

        animationProgress = (ProgressBar) mapView.findViewById(R.id.animationProgress);

        baseLayerLegend = mapView.findViewById(R.id.baseLayerLegend);
        overlayLegend = mapView.findViewById(R.id.overlayLegend);

        overlaysPanel = (MWRWeatherOverlaysPanel) mapView.findViewById(R.id.overlaysListPanel);
        overlaysPanel.setOnClickListener(overlayPanelClickListener);
        overlaysPanel.setOnOverlayChangedListener(overlayChangeListener);

        baseLayerLegendText = (ImageView) mapView.findViewById(R.id.baseLayerLegend_text);
        baseLayerLegendColors = (ImageView) mapView.findViewById(R.id.baseLayerLegend_colors);
        overlayLegendColors = (ImageView) overlayLegend.findViewById(R.id.overlayLegend_colors);
        overlayLegendText = (ImageView) overlayLegend.findViewById(R.id.overlayLegend_text);

        mapContainer = mapView.findViewById(R.id.fragment_map_container);
        mapScrollViewFiller = mapView.findViewById(R.id.mapScrollViewfiller);
        mapScrollView = (MWRScrollView) mapView.findViewById(R.id.mapScrollView);
        // The map container moves between this first child of the scroll view and outerLayout; see
        // updateLayoutForHeight.
        scrollContent = (LinearLayout) mapScrollView.getChildAt(0);
        outerLayout = (FrameLayout) mapView.findViewById(R.id.mapOuterLayoutWithNoScroll);
        headerBarView = mapView.findViewById(R.id.headerBar);
        // The header stays hidden until updateLayoutForHeight receives -1.
        headerBarView.setVisibility(View.GONE);
        headerBarFiller = mapView.findViewById(R.id.headerBarAndOtherViewBgFiller);

        // This must run before onResume, because applyPreferences reads the controls it binds.
        initOverlaySettings(mapView);

        return mapView;
    }

    private void initOverlaySettings(View mapView) {
        overlaySettingsLayout = mapView.findViewById(R.id.overlaysettingslayout);

        overlaySettingsLayout.setOnClickListener(overlayPanelClickListener);

        //dont close the settings when the user is scrolling through the content view
        ((ViewGroup) overlaySettingsLayout).getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        baseMapSegment = (RadioGroup) overlaySettingsLayout.findViewById(R.id.segmentBaseMap);
        baseMapSegment.setOnCheckedChangeListener(segmentCheckListener);

        weatherLayerSegment = (RadioGroup) overlaySettingsLayout.findViewById(R.id.segmentWeatherLayer);
        weatherLayerSegment.setOnCheckedChangeListener(segmentCheckListener);

        opacitySeekBar = (SeekBar) overlaySettingsLayout.findViewById(R.id.opacity);
        opacityLabel = overlaySettingsLayout.findViewById(R.id.opacityLabel);

        stormReportsSwitch = (Switch) overlaySettingsLayout.findViewById(R.id.stormReportsSwitch);
        stormReportsSwitch.setOnCheckedChangeListener(switchCheckListener);

        // No listener is attached to the lightning switch here; updateLightningUi attaches it only
        // when the subscription is active.
        lightningSwitch = (Switch) overlaySettingsLayout.findViewById(R.id.lightningSwitch);
        lightningPurchaseButton = (Button) overlaySettingsLayout.findViewById(R.id.lightningPurchase);
    }

    private void updateLightningUi() {
        // Subscribers get the live switch; others get the purchase button instead. The switch
        // listener is detached for non-subscribers so the lightning preference is not changed.
        final boolean subscribed = SubscriptionManager.getInstance().isLightningEnabled();
        if(subscribed){
            lightningPurchaseButton.setVisibility(View.GONE);
            lightningPurchaseButton.setOnClickListener(null);

            lightningSwitch.setVisibility(View.VISIBLE);
            lightningSwitch.setOnCheckedChangeListener(switchCheckListener);
        }
        else{
            lightningSwitch.setVisibility(View.GONE);
            lightningSwitch.setOnCheckedChangeListener(null);

            lightningPurchaseButton.setVisibility(View.VISIBLE);
            lightningPurchaseButton.setOnClickListener(lightningClickListener);
        }
    }

    /**
     * Runs on every resume and depends on baseLayer, which onActivityCreated sets first. check and
     * setChecked calls fire their listeners only when they change the state, which can save again
     * and reload the overlay or controllers.
     */
    private void applyPreferences() {
        //get data from shared preferences.
        if(WDTPrefs.intForKey("mapType") == GoogleMap.MAP_TYPE_SATELLITE) {
            baseMapSegment.check(com.google.android.gms.R.id.satellite);
        }
        else {
            baseMapSegment.check(R.id.roads);
        }

        if(baseLayer.equals(getString(R.string.radarBaseLayer))) {
            weatherLayerSegment.check(R.id.radar);
        }
        else {
            weatherLayerSegment.check(R.id.clouds);
        }

        overlayTransparency = WDTPrefs.floatForKey("mapOverlayTransparency");
        // A stored 0 counts as no value and becomes 0.5, so a fully opaque setting is not
        // restored.
        if(overlayTransparency == 0) {
            overlayTransparency = 0.5f;
        }

        // The slider position is the inverse of transparency. For example, a transparency of 0.25
        // with max 100 gives (int)(100 * 0.75) = 75.
        int progress = (int) (opacitySeekBar.getMax() * (1.0f - overlayTransparency));
        opacitySeekBar.setProgress(progress);

        // On the first resume the listener is attached after setProgress, so the restored position
        // does not pass through onProgressChanged.
        opacitySeekBar.setOnSeekBarChangeListener(opacityListener);

        stormReportsSwitch.setChecked(WDTPrefs.booleanForKey("showStormReports"));

        lightningSwitch.setChecked(WDTPrefs.booleanForKey("showLightning"));
    }

    /**
     * Pushes the saved product into the panel and replays it through overlayChangeListener to set
     * the legend. Since the id equals the current one, the replay does not reload. The legend is
     * then hidden again for "overlaynone".
     */
    private void applyOverlayState() {
        if(overlayLegend != null) {
            overlayLegend.setVisibility(View.VISIBLE);

            overlaysPanel.setOnOverlayChangedListener(overlayChangeListener);

            if(StringUtils.hasValue(overlayProduct)) {
                if(StringUtils.hasValue(overlayProduct)) {
                    overlaysPanel.setProductId(overlayProduct);
                }
                overlayChangeListener.onOverlayChanged(overlayProduct);
            }

            // onActivityCreated has already replaced a null id with "overlaynone", so this
            // comparison has a value to work on.
            if(overlayProduct.equals("overlaynone")) {
                overlayLegend.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        baseLayerLegendText.setColorFilter(Color.argb(255, 0, 0, 0));

        // Default for restorePreviousOverlay until applyOverlayState sets the saved overlay.
        previousProduct = "overlaynone";
        // With nothing saved, the screen starts with no overlay and the radar base layer.
        overlayProduct = WDTPrefs.stringForKey("mapSevereOvlyProduct");
        if(overlayProduct == null) {
            overlayProduct = "overlaynone";
        }

        baseLayer = WDTPrefs.stringForKey("iMapBaseLayer");
        if(baseLayer == null) {
            baseLayer = getString(R.string.radarBaseLayer);
        }

        applyOverlayState();

        // Show an initial default title
        String baseTitle = ResourceUtils.getString(R.string.mapTitle);
        setHeaderTitle(baseTitle);

        createMapFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
       // When hidden, the map fragment is removed; destroyMapFragment also cancels the overlay if
       // a map exists. When shown, a new map fragment repeats setupMap's camera and loading steps.
       if (hidden) {
           destroyMapFragment();
           clearRadius();
       } else {
           createMapFragment();
       }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved only while cameraUpdatePending is true, that is, after
        // restoreMapPosition moved the camera and before any later moveCamera cleared it.
        if (cameraUpdatePending) {
            saveMapPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        applyPreferences();
    }

    @Override
    public void onLowMemory() {
        // Only the lightning controller's tiles are pruned here.
        if (lightningController != null) {
            lightningController.pruneTiles();
        }
    }

    /**
     * Does nothing if the id already ends with the peril. For example, with "alertType:ff" and
     * perilType "ff" nothing changes; any other case saves the current id as previous and sets
     * "alertType:" + perilType. Switching from one alert to another stores the first alert id as
     * previous.
     */
    public void switchAlertOverlay(String perilType) {
        if (!overlayProduct.endsWith(perilType)) {
	        //save off the previous product
            previousProduct = overlayProduct;
            overlayProduct = String.format("%s%s", "alertType:", perilType);
            reloadOverlay();
        }
    }

    /**
     * Only the id and the overlay change here; the panel selection and the legend are left as they
     * are.
     */
    public void restorePreviousOverlay() {
        overlayProduct = previousProduct;
        reloadOverlay();
    }

    /** Removes the overlay and stops its refresh until reload is called. */
    public void clearOverlay() {
        cancelOverlayLoad();
    }

    public void reload() {
        reloadOverlay();
    }

    /**
     * A height of -1 selects the full-map state, with header, legends and padding. Any other value
     * is the collapsed height of the map container. A playing loop is stopped first by replaying
     * the play-button click, which flips loopPlaying to false.
     */
    public void updateLayoutForHeight(int overlaysPanelHeight, int mapContainerHeight) {
        if (loopPlaying && playButton != null) {
            loopClickListener.onClick(scrollContent);
        }

        if(MWRApplication.isSmallScreen()) {
            // On small screens the filler matches the overlays panel height.
            mapScrollViewFiller.getLayoutParams().height = overlaysPanelHeight;
        }

	    if(mapContainerHeight == -1) {
            //showing header
            headerBarView.setVisibility(View.VISIBLE);
            headerBarFiller.setVisibility(View.VISIBLE);

            //show the base layer legend
            baseLayerLegend.setVisibility(View.VISIBLE);

            //restore the map padding
            int height = baseLayerLegend.getHeight();
            if(map != null) {
                map.setPadding(0, 0, 0, height);
            }

            //show the overlay legend
            showOverlayLegend();

            MWRMainActivity mainActivity = (MWRMainActivity) getActivity();
            mainActivity.hideLargeScreenOpener();

            if(MWRApplication.isSmallScreen()) {
                mapScrollViewFiller.setVisibility(View.GONE);
                // The map fills the scroll view minus the header. For example, a 1200 px scroll
                // view with a 150 px header gives a 1050 px container.
                mapContainer.getLayoutParams().height = mapScrollView.getHeight() - getResources().getDimensionPixelSize(R.dimen.headerBarHeight);
            }

            if(!mapLayoutAttached) {
                mapLayoutAttached = true;

                if(MWRApplication.isSmallScreen()) {
                    // A view can have only one parent, so it is removed from the scroll content
                    // before being added to outerLayout; addView on a view that still has a parent
                    // throws IllegalStateException.
                    scrollContent.removeView(mapContainer);
                    outerLayout.addView(mapContainer);
                }
            }
        }
        else {
            if(MWRApplication.isSmallScreen()) {
                mapScrollViewFiller.setVisibility(View.VISIBLE);
                mapContainer.getLayoutParams().height = mapContainerHeight;
            }

            //hiding header
            headerBarView.setVisibility(View.GONE);
            headerBarFiller.setVisibility(View.GONE);

            //hide the base layer legend
            baseLayerLegend.setVisibility(View.GONE);

            //clear map padding
            if(map != null) {
                map.setPadding(0, 0, 0, 0);
            }

            //hide the overlay legend
            hideOverlayLegend();

            // Reverses the move only if the full-map state was entered. It also collapses the
            // panel, closes the sheet and shows the large-screen opener.
            if(mapLayoutAttached) {
                if(MWRApplication.isSmallScreen()) {
                    outerLayout.removeView(mapContainer);
                    scrollContent.addView(mapContainer);
                }
                overlayPanelClickListener.onClick(overlaysPanel);
                mapLayoutAttached = false;

                MWRMainActivity mainActivity = (MWRMainActivity) getActivity();
                mainActivity.showLargeScreenOpener();
            }
        }

        // Changing LayoutParams fields in place does not trigger a layout pass, so the three views
        // ask for one.
        if(MWRApplication.isSmallScreen()) {
            mapContainer.requestLayout();
            mapScrollViewFiller.requestLayout();
            mapScrollView.requestLayout();
        }
    }

    /**
     * Applies overlay products.
     * @param activeProducts List of active alert types for the user.
     */
    public void applyOverlayProducts(HashSet<String> activeProducts) {
        // With no overlay selected, the saved product is restored before the panel gets the active
        // alert types and the overlay is rebuilt.
        if (overlayProduct.equals("overlaynone")) {
    			overlayProduct = WDTPrefs.stringForKey("mapSevereOvlyProduct");
        }

        overlaysPanel.updateAlerts(activeProducts);
        reloadOverlay();
    }

    /**
     * Reads both preferences back from WDTPrefs. The storm-report controller is created lazily and
     * given the current map, which may be null. Lightning also needs an active subscription. A
     * controller that is switched off is given its enabled state and then released. The title goes
     * to the lightning title while lightning is on, otherwise to the header.
     */
    private void refreshControllers() {

        final boolean stormReportsSelected = WDTPrefs.booleanForKey("showStormReports");
        final boolean lightningSelected = WDTPrefs.booleanForKey("showLightning");

        if(stormReportsSelected) {
            if(stormReportController == null) {
                stormReportController = new MWRStormReportController(getActivity());
            }

            stormReportController.setMap(map);
            stormReportController.setEnabled(stormReportsSelected);
        }
        else {
            if(stormReportController != null) {
                stormReportController.setEnabled(stormReportsSelected);
            }
            stormReportController = null;
        }

        final String title = buildMapTitle();

        final boolean showLightning = lightningSelected && SubscriptionManager.getInstance().isLightningEnabled();

        if(showLightning) {
            if(lightningController == null) {
                final int minutesPerTile = PrefsHelper.getMaxPaidLocations();
                lightningController = new MWRLightningController(getActivity());
                lightningController.setRefreshInterval(minutesPerTile);
            }

            // reloadOverlay calls this method, so the lightning controller is handed each new
            // overlay.
            lightningController.setOverlay(overlayManager);
            lightningController.setEnabled(lightningSelected);
            setLightningTitle(title);
        }
        else {
            if(lightningController != null) {
                lightningController.setEnabled(lightningSelected);
            }
            lightningController = null;
            setHeaderTitle(title);
        }
    }

    private String buildMapTitle() {
        // Before the first frame date arrives, the time part is empty and the title is the map
        // title followed by one space.
        final String timeStr = (date != null)?(DateUtils.formatTime(date.getCalendar(), "%l:%M %p")):"";
        return String.format("%s %s", ResourceUtils.getString(R.string.mapTitle), timeStr);
    }

    private void createMapFragment() {
        // Does nothing while a map fragment exists. Tilt, rotate, zoom controls and the map
        // toolbar are turned off, and the map is delivered asynchronously to setupMap.
        if(mapFragment == null) {
            final GoogleMapOptions options = new GoogleMapOptions();
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.rotateGesturesEnabled(false);
            options.mapToolbarEnabled(false);

            mapFragment = MapFragment.newInstance(options);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    setupMap(googleMap);
                }
            });

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_map_container, mapFragment);
            transaction.commit();
        }
    }

    /** Removes map fragment from activity and release map resources */
    private void destroyMapFragment() {
        // Listeners are cleared while the map reference still exists. Both fields are then set to
        // null so createMapFragment builds a fresh map next time.
        if (mapFragment != null) {
            if (map != null) {
                // Clean up map elements while we still have a map reference.
                cancelOverlayLoad();
                map.setOnCameraChangeListener(null);
                map.setOnMapLoadedCallback(null);
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(mapFragment);
            transaction.commit();
            mapFragment = null;
            map = null;
        }
    }

    private void setupMap(GoogleMap googleMap) {
        // The host is named and the progress listener attached before any layer is requested from
        // MapLayerManager.
        MapLayerManager.getInstance().setHost("MWRRadarFragment");

        MapLayerManager.getInstance().attach(mapFragment, overlayProgressListener);

        map = googleMap;
        map.setOnCameraChangeListener(this);

        refreshLocationMarkers();

        // Normal map type is used when no type was saved.
        map.setMapType(WDTPrefs.intForKey("mapType", GoogleMap.MAP_TYPE_NORMAL));

        // A pending moveToLocation leads to restoring the saved position; otherwise the camera
        // zooms to the US bounds.
        if(initialCameraPending) {
            restoreMapPosition();
        }
        else {
            MapCameraUtils.zoomToUsBounds(map, true);
        }

        // Initially show overlay only after map has loaded
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                reloadOverlay();
            }
        });
    }

    /** Map markers for user locations */
    private void refreshLocationMarkers() {

        if(map != null) {

            //remove all current location markers
            for (Marker currentMarker : locationMarkers) {
                currentMarker.remove();
            }
            locationMarkers.clear();

            //add stored markers.
            List<WDTLocation> locations = LocationManager2.getInstance().getLocations();
            // A null or empty list leaves only the current-location marker.
            if (locations != null && locations.size() > 0) {
                for (WDTLocation loc : locations) {
                    LatLng latLng = loc.getLatLng();
                    String name = loc.getName();
                    Marker storedLocationMarker = map.addMarker(new MarkerOptions().position(latLng).title(name));
                    locationMarkers.add(storedLocationMarker);
                }
            }
            //update the current location marker after refreshing stored markers
            updateCurrentLocationMarker();
        }
    }

    /**
     * Add or update the current location marker
     */
    private void updateCurrentLocationMarker() {
        // The old marker is removed even when no current location exists; in that case no new
        // marker is added.
        if (locationMarker != null) {
            locationMarker.remove();
        }

        WDTLocation currentUserLocation = LocationManager2.getInstance().getCurrentLocation();
        if (currentUserLocation != null) {
            locationMarker = map.addMarker(new MarkerOptions()
                    .position(currentUserLocation.getLatLng())
                    .title(currentUserLocation.getName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        }
    }

    private void shareRadarSnapshot() {
        if(map != null) {
            // Sets a new map-loaded callback in place of setupMap's; the snapshot is taken inside
            // it once the map reports loaded.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {

                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {

                            //draw the legends on top of the snapshot
                            View view = mapFragment.getView();

                            //map bounds in main activity
                            int[] mapBounds = new int[2];
                            // Fills [x, y] with the map view's top-left corner on screen; this is
                            // passed with each legend to drawViewOnCanvas.
                            view.getLocationOnScreen(mapBounds);

                            //new bitmap
                            Canvas canvas = new Canvas(bitmap);
                            // Both legends are drawn onto the snapshot bitmap in place, overlay
                            // legend first, before it is shared.
                            BitmapUtils.drawViewOnCanvas(canvas, overlayLegend, mapBounds);
                            BitmapUtils.drawViewOnCanvas(canvas, baseLayerLegend, mapBounds);

                            //share bitmap
                            String appName = WDTBaseApplication.getInstance().getAppName();
                            String title = String.format("Radar from %s", appName);
                            DateFormatter formatter = new DateFormatter("M/d/yyyy h:mm a z");
                            String text = String.format("Here's the latest radar from %s #uswx %s", appName, formatter.format(date));
                            BitmapUtils.shareBitmap(getActivity(), bitmap, title, text);
                        }
                    });
                }
            });
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    public View getMapView() {
        return mapFragment.getView();
    }

    /**
     * Without a map the coordinates are not kept. Only initialCameraPending is set, so setupMap
     * later restores the saved position instead.
     */
    public void moveToLocation(LatLng latLng, float zoom) {
        if (map != null) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            initialCameraPending = false;
        }
        else {
            initialCameraPending = true;
        }
    }

    /**
     * Zoom is fixed at 8, and the call is ignored while there is no map.
     */
    public void centerOnLocation(WDTLocation wdtLocation) {
        LatLng latLng = wdtLocation.getLatLng();
        if(map != null) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
        }
    }

    /** Animates or moves the camera, depending on the map animation preference. */
    private void moveCamera(CameraUpdate update) {
        // PrefsHelper.isAnimateMaps chooses between animateCamera and moveCamera. Either path
        // clears cameraUpdatePending.
        if (map != null) {
            if(PrefsHelper.isAnimateMaps()) {
                map.animateCamera(update);
            }
            else {
                map.moveCamera(update);
            }
            cameraUpdatePending = false;
        }
    }

    /**
     * Ignored without a map. The radius is in meters, and only a fill color is set on the circle.
     */
    public void drawRadius(LatLng point, double meters, int fillColor) {
        if(map != null) {
            if(radiusCircle != null) {
                radiusCircle.remove();
            }

            CircleOptions circleOptions = new CircleOptions().center(point).radius(meters).fillColor(fillColor);
            radiusCircle = map.addCircle(circleOptions);
        }
    }

    public void clearRadius() {
        // The circle is removed from the map, but the field keeps its reference.
        if(radiusCircle != null) {
            radiusCircle.remove();
        }
    }

    private void reloadOverlay() {
        // Cancelling first leaves at most one overlay and one posted refresh. Without a map only
        // the cancel happens, and the overlay stays empty until the next reload.
        cancelOverlayLoad();

        if(map != null) {

            if(overlayProduct.startsWith("alertType:"))
            {
                //pull the alert abbr out of the string. alertType:ff
                String[] parts = overlayProduct.split(":");
                // For example, "alertType:ff" splits into ["alertType", "ff"], and "ff" selects
                // the alert layer.
                overlayManager = MapLayerManager.getInstance().getAlertLayer(parts[1], baseLayer);
            }
            else
            {
                overlayManager = MapLayerManager.getInstance().getLayer(overlayProduct, baseLayer);
            }

            // Frame count, loop mode and transparency are applied to each new overlay, since the
            // old one was reset.
            overlayManager.setFrameCount(6);
            overlayManager.setTimeMode(loopPlaying);
            overlayManager.setTransparency(overlayTransparency);

            // The controllers are refreshed so lightning receives the new overlay and the title is
            // rebuilt.
            refreshControllers();

            if(handler == null) {
                // The Handler binds to the looper of the calling thread.
                handler = new Handler();
            }
            // Schedules one refresh five minutes out; loopFrameRunnable calls reloadOverlay, which
            // posts the next one, so the overlay keeps reloading every five minutes while the map
            // exists, until the fragment is destroyed.
            handler.postDelayed(loopFrameRunnable, loopDelayMs);
        }
    }

    /**
     * Removes the posted refresh, resets the overlay and sets both fields to null, so a second
     * call in a row finds nothing to do.
     */
    private void cancelOverlayLoad() {
        if(handler != null) {
            handler.removeCallbacks(loopFrameRunnable);
            handler = null;
        }

        if(overlayManager != null) {
            overlayManager.reset();
            overlayManager = null;
        }
    }

    private void hideOverlayLegend() {

        // For "overlaynone" only the flag is cleared; no fade runs.
        if(!overlayProduct.equals("overlaynone")) {
            overlayLegend.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    overlayLegend.setVisibility(View.GONE);
                }
            });
        }
        overlayLegendShown = false;
    }

    private void showOverlayLegend() {

        // Fades the legend in and makes it VISIBLE at animation start. For "overlaynone" it takes
        // the hide path instead.
        if(!overlayProduct.equals("overlaynone")) {
            overlayLegend.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    overlayLegend.setVisibility(View.VISIBLE);
                }
            });
            overlayLegendShown = true;
        }
        else {
            hideOverlayLegend();
        }
    }

    /**
     * Checks that the visible region of the map spans a non-zero area along both axes.
     *
     * @return True if our visible region is valid.
     */
    private boolean isVisibleRegionValid() {

        boolean result = false;

        if(map != null) {
            VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
            LatLng ne = visibleRegion.latLngBounds.northeast;
            LatLng sw = visibleRegion.latLngBounds.southwest;

            // Both deltas must be positive. For example, ne (40, -80) and sw (30, -90) give 10 and
            // 10, which is valid. A region crossing the 180° meridian, where ne.longitude is below
            // sw.longitude, is rejected.
            double latitudeDelta = ne.latitude - sw.latitude;
            double longitudeDelta = ne.longitude - sw.longitude;

            if(latitudeDelta > 0 && longitudeDelta > 0) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // Each camera move goes to both controllers and the overlay. With no overlay, for example
        // after a failed request, the move triggers a reload instead.
        if(lightningController != null) {
            lightningController.onCameraChanged(cameraPosition);
        }

        if(stormReportController != null) {
            stormReportController.onCameraChanged(cameraPosition);
        }

        if(overlayManager != null) {
            overlayManager.onCameraChanged(cameraPosition);
        }
        else {
            reloadOverlay();
        }
    }

    private void updateLegendImages(String overlayId) {

        // No product and alert overlays have no legend images, so both are cleared.
        if(overlayId.equals("overlaynone") || overlayId.startsWith("alertType:")) {
            overlayLegendColors.setImageDrawable(null);
            overlayLegendText.setImageDrawable(null);
            return;
        }

        try {
            //Attempt to load overlay legend
            String colorsDrawableName = String.format("legend_%s_colors", overlayId);
            int colorsResId = ResourceUtils.getDrawableId(colorsDrawableName);
            if (colorsResId != 0) {
                overlayLegendColors.setImageResource(colorsResId);
            }

            String textDrawableName = String.format("legend_%s_text", overlayId);
            int textResId = ResourceUtils.getDrawableId(textDrawableName);
            if (textResId != 0) {
                overlayLegendText.setImageResource(textResId);
                overlayLegendText.setColorFilter(Color.argb(255, 0, 0, 0));
            }
        }
        catch (IllegalArgumentException ex) {
            // legend drawable not found; keep the current images
        }
        catch (OutOfMemoryError e) {
            // If decoding runs out of memory, both images are dropped.
            overlayLegendColors.setImageDrawable(null);
            overlayLegendText.setImageDrawable(null);
        }
    }

    /** Google Maps V2 callbacks that we don't need */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }



    /**
     * Save the current map position
     */
    public void saveMapPosition() {

        // A region with zero size on either axis is not saved.
        if(map != null && isVisibleRegionValid()) {
            float zoom = map.getCameraPosition().zoom;
            LatLng latLng = map.getCameraPosition().target;

            //skip saving when both lat and lng are 0
            if(Math.floor(latLng.latitude) != 0 || Math.floor(latLng.longitude) != 0){
                WDTPrefs.setDoubleForKey(latLng.latitude, "mapCenterLatv2");
                WDTPrefs.setDoubleForKey(latLng.longitude, "mapCenterLonv2");
                WDTPrefs.setFloatForKey(zoom, "mapZoomv2");
                WDTPrefs.save();
            }
        }
    }

    /**
     * ReFocus on the previous map position
     */
    public void restoreMapPosition() {
        // Uses the same floor test as saveMapPosition: a stored point with both values in [0, 1),
        // including the unset 0, 0, falls back to the US bounds.
        double latitude = WDTPrefs.doubleForKey("mapCenterLatv2");
        double longitude = WDTPrefs.doubleForKey("mapCenterLonv2");
        float zoom = WDTPrefs.floatForKey("mapZoomv2");

        //no saved position when lat and lng are 0, so fall back to the default bounds
        if(Math.floor(latitude) == 0 && Math.floor(longitude) == 0) {
            MapCameraUtils.zoomToUsBounds(map, true);
        }
        else {
            // moveToLocation clears cameraUpdatePending through moveCamera, so the flag is set
            // again afterwards. This lets onPause save the restored position back.
            moveToLocation(new LatLng(latitude, longitude), zoom);
            cameraUpdatePending = true;
        }
    }

}
