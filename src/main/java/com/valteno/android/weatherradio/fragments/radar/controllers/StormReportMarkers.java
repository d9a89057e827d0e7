/*
 * Draws storm report markers for the visible map area. storeReports keeps incoming reports in a
 * map by identifier and then writes them to the native cache on the worker it shares with the
 * lightning clusterer. A native query returns the identifiers of the reports to show for the
 * bounds and zoom. The main thread then turns those identifiers back into markers using the kept
 * reports. Camera changes re-run the query, and results for a view that has moved far are
 * discarded.
 */
package com.valteno.android.weatherradio.fragments.radar.controllers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.weather.WDTStormReport;
import com.valteno.android.common.maps.stormreport.WDTStormReportData;
import com.valteno.android.weatherradio.MWRNativeLib;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ThreadUtils;

public class StormReportMarkers {

    private static final long purgeAge = WDTDate.MILLIS_PER_MINUTE * 60;

    /**
     * reports holds every report received, by identifier, so native query results can be mapped
     * back to full reports; markers holds only those currently drawn.
     */
    private HashMap<Integer, WDTStormReport> reports;
    private HashMap<Integer, StormReportMarker> markers;

    private WDTDate currentDate = WDTDate.epoch();
    private int reportFilter;
    private WeakReference<GoogleMap> mapReference;
    private float lastZoom;
    private boolean zoomingOut;

    public StormReportMarkers() {
        reports = new HashMap<Integer, WDTStormReport>();
        markers = new HashMap<Integer, StormReportMarker>();
        // Ensures the shared worker exists, with its native cache init queued, before any report
        // work is queued.
        MWRLightningStrikeClusterer.getWorker();
    }

    public void setMap(GoogleMap map) {
        this.mapReference = new WeakReference<GoogleMap>(map);
    }

    public void setReportFilter(int reportFilter) {
        this.reportFilter = reportFilter;
    }

    public void onCameraChanged(CameraPosition position) {
        // lastZoom begins at 0, so the first camera change is never treated as zooming out.
        zoomingOut = position.zoom < lastZoom;
        lastZoom = position.zoom;
        fetchReports(position);
    }

    public void clearMarkers() {
        removeAllMarkers();
    }

    private void cacheReports(ArrayList<WDTStormReport> reportList) {
        for (WDTStormReport report: reportList) {
            reports.put(report.getIdentifier(), report);
        }
    }

    public void storeReports(final ArrayList<WDTStormReport> newReports) {
        // Requires setMap to have been called, since mapReference is read directly here.
        final GoogleMap map = mapReference.get();
        if (map != null && newReports != null) {
            // Reports are kept on the calling thread before the native write is queued, so they
            // are already in reports when a query returns their identifiers.
            cacheReports(newReports);
            final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            MWRLightningStrikeClusterer.getWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    WDTDate now = WDTDate.now();
                    // Purges once the last purge is more than 60 minutes old; this clears the
                    // shared native cache, which also holds lightning strikes.
                    if (currentDate.getAge().getMillis() > purgeAge) {
                        MWRNativeLib.lightningCachePurge();
                        currentDate = now;
                    }
                    // Written after any purge on the same worker, so these reports are not removed
                    // by it.
                    MWRNativeLib.lightningCacheWriteReports(newReports);
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                            if (MWRLightningStrikeClusterer.isNear(bounds, visibleBounds, 10.0)) {
                                fetchReports(map.getCameraPosition());
                            }
                        }
                    });
                }
            });
        }
    }

    private void fetchReports(final CameraPosition position) {
        if (mapReference != null) {
            final GoogleMap map = mapReference.get();
            if (map != null) {
                final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                MWRLightningStrikeClusterer.getWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        // reportFilter goes to the native query along with the bounds and zoom;
                        // the result carries the identifiers of the reports to draw.
                        WDTStormReportData reportData = MWRNativeLib.getReportMarkersForBounds(
                                bounds.southwest.latitude,
                                bounds.northeast.latitude,
                                bounds.southwest.longitude,
                                bounds.northeast.longitude,
                                position.zoom,
                                reportFilter);
                        addMarkers(reportData, bounds);
                    }
                });
            }
        }
    }

    private void removeAllMarkers() {
        ArrayList<StormReportMarker> copy = new ArrayList<StormReportMarker>(markers.values());
        for (StormReportMarker marker: copy) {
            marker.remove();
            markers.remove(marker.getReportId());
        }
    }

    private void removeMarkersOutside(LatLngBounds bounds) {
        ArrayList<StormReportMarker> copy = new ArrayList<StormReportMarker>(markers.values());
        for (StormReportMarker marker: copy) {
            if (!marker.isWithin(bounds)) {
                marker.remove();
                markers.remove(marker.getReportId());
            }
        }
    }

    /**
     * Zooming out clears every marker. Otherwise markers still in view stay and only those outside
     * are removed.
     */
    private void trimMarkers(LatLngBounds bounds) {
        if (zoomingOut) {
            removeAllMarkers();
        } else {
            removeMarkersOutside(bounds);
        }
    }

    private void addMarkers(final WDTStormReportData reportData, final LatLngBounds bounds) {
        final GoogleMap map = mapReference.get();
        if (map != null && reportData != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                    // A result for a view that moved 10 degrees or more at any corner is dropped
                    // without trimming.
                    if (MWRLightningStrikeClusterer.isNear(bounds, visibleBounds, 10.0)) {
                        trimMarkers(visibleBounds);
                        int[] reportIds = reportData.getReportIds();
                        for (int i = 0; i < reportData.getCount(); ++i) {
                            WDTStormReport report = reports.get(reportIds[i]);
                            // Identifiers with no kept report, or with a marker already drawn, are
                            // skipped.
                            if (report != null && !markers.containsKey(reportIds[i])) {
                                StormReportMarker marker = new StormReportMarker(map, report);
                                markers.put(reportIds[i], marker);
                            }
                        }
                    }
                }
            });
        }
    }
}
