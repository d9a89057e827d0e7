/*
 * Keeps storm report markers on the map while enabled. Enabling subscribes to a report feed and
 * starts a timer that, every five minutes, points the feed at the US bounds and refreshes it. Each
 * delivered report list goes to StormReportMarkers, which caches it and draws markers for the
 * visible area. Disabling unsubscribes, cancels feed requests and the timer, and clears the
 * markers. setMap must be called before reports arrive, because storeReports reads the map
 * reference.
 */
package com.valteno.android.weatherradio.fragments.radar.controllers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.weather.WDTStormReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import unnamed.LocationUtils;
import unnamed.StationTimer;
import unnamed.StormReportFeed;

public class MWRStormReportController implements Observer {

    private static long refreshPeriod = WDTDate.MILLIS_PER_MINUTE * 5;

    private StationTimer refreshTimer;
    private StormReportFeed reportSource;
    private StormReportMarkers markerManager;
    private WeakReference<GoogleMap> mapReference;

    private boolean enabled;

    public MWRStormReportController(Context context) {
        // The feed starts at a fixed point; refreshTask replaces its bounds with the US bounds on
        // each run while the map is still alive.
        reportSource = new StormReportFeed(new LatLng(35.0, -97.0));
        markerManager = new StormReportMarkers();
        // 100 is passed to every native report query as its filter.
        markerManager.setReportFilter(100);
    }

    public void setMap(GoogleMap map) {
        if (map != null) {
            mapReference = new WeakReference<GoogleMap>(map);
            markerManager.setMap(map);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (enabled && observable instanceof StormReportFeed) {
            ArrayList<WDTStormReport> reports = (ArrayList<WDTStormReport>) data;
            markerManager.storeReports(reports);
        }
    }

    public void setEnabled(boolean enable) {
        // A call with the current value does nothing, so the timer is started once per enable and
        // is only cancelled after it was created.
        if (enabled != enable) {
            enabled = enable;

            if (enable) {
                reportSource.addObserver(this);
                refreshTimer = new StationTimer(refreshTask, refreshPeriod, 0, true);
            } else {
                reportSource.deleteObserver(this);
                reportSource.cancelRequests();

                markerManager.clearMarkers();
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    public void onCameraChanged(CameraPosition position) {
        markerManager.onCameraChanged(position);
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (reportSource != null && mapReference != null) {
                // Cancels any request still pending before starting a new refresh.
                reportSource.cancelRequests();
                GoogleMap map = mapReference.get();
                if (map != null) {
                    LatLngBounds bounds = LocationUtils.getUsBounds();
                    reportSource.setBounds(bounds);
                }
                reportSource.refresh(false);
            }
        }
    };
}
