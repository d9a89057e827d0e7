/*
 * Turns lightning strikes into map markers through a native cache. Incoming strike sets are
 * written to the cache on one background worker. Writes and camera changes then trigger a query
 * for the strikes in the visible bounds at the current zoom and animation time. Results return to
 * the main thread: results for a view that has moved far are dropped, old markers are trimmed, and
 * new markers are added once per location key. The worker is static and also used by
 * StormReportMarkers, so native calls from both queue on the same worker.
 */
package com.valteno.android.weatherradio.fragments.radar.controllers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.maps.lightning.WDTLightningStrike;
import com.valteno.android.common.maps.lightning.WDTLightningStrikeData;
import com.valteno.android.weatherradio.MWRNativeLib;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

import unnamed.DateUtils;
import unnamed.FixedThreadPool;
import unnamed.ThreadUtils;

public class MWRLightningStrikeClusterer {

    /**
     * The worker is created on first use, with initCache queued as its first task, ahead of any
     * write or query queued later.
     */
    private static FixedThreadPool worker;
    private static final long maxStrikeAge = WDTDate.MILLIS_PER_MINUTE * 3;
    public static FixedThreadPool getWorker() {
        if (worker == null) {
            worker = new FixedThreadPool(1);
            initCache(worker);
        }
        return worker;
    }

    private static void initCache(FixedThreadPool worker) {
        worker.enqueue(new Runnable() {
            @Override
            public void run() {
                // The native cache is initialised with the app's package data directory,
                // /data/data/<package>/.
                final String storagePath = String.format("/data/data/%s/", WDTBaseApplication.getInstance().getPackageName());
                MWRNativeLib.lightningCacheInit(storagePath);
            }
        });
    }

    /**
     * True only if all four corner coordinates differ by less than tolerance degrees. With 10.0, a
     * view panned 3 degrees north counts as near and one panned 12 does not. Callers use this to
     * drop results computed for a view that has since moved far.
     */
    public static boolean isNear(LatLngBounds ba, LatLngBounds bb, double tolerance) {
        double southwestLatDelta = Math.abs(ba.southwest.latitude - bb.southwest.latitude);
        double southwestLngDelta = Math.abs(ba.southwest.longitude - bb.southwest.longitude);
        double northeastLatDelta = Math.abs(ba.northeast.latitude - bb.northeast.latitude);
        double northeastLngDelta = Math.abs(ba.northeast.longitude - bb.northeast.longitude);

        return southwestLatDelta < tolerance &&
                southwestLngDelta < tolerance &&
                northeastLatDelta < tolerance &&
                northeastLngDelta < tolerance;
    }

    private WeakReference<GoogleMap> mapReference;
    private HashMap<String, LightningMarker> markers;

    private long currentTime;
    private WDTDate currentDate = WDTDate.epoch();

    private int maxStrikeCount;
    /**
     * lastZoom starts at 0, so the first camera change never counts as zooming out.
     */
    private float lastZoom;
    private boolean zoomingOut;

    public MWRLightningStrikeClusterer(Context context) {
        markers = new HashMap<String, LightningMarker>();
        getWorker();
    }

    public void setMap(GoogleMap map) {
        this.mapReference = new WeakReference<GoogleMap>(map);
    }

    public void setMaxStrikeCount(int max) {
        maxStrikeCount = max;
    }

    public void onCameraChanged(CameraPosition p) {
        zoomingOut = p.zoom < lastZoom;
        lastZoom = p.zoom;
        fetchStrikes(p);
    }

    private void fetchStrikes(final CameraPosition position) {
        if (mapReference == null) {
            return;
        }
        final GoogleMap map = mapReference.get();
        if (map != null) {
            // The bounds are captured before the worker runs; the query uses this snapshot, and
            // addStrikes compares it with the view on arrival.
            final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            getWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    // Asks the cache for up to maxStrikeCount strikes in the bounds at this zoom,
                    // passing currentTime as last set by setTime.
                    WDTLightningStrikeData strikeData = MWRNativeLib.getLightningMarkersForBounds(
                            bounds.southwest.latitude,
                            bounds.northeast.latitude,
                            bounds.southwest.longitude,
                            bounds.northeast.longitude,
                            position.zoom,
                            currentTime,
                            maxStrikeCount);
                    addStrikes(strikeData, bounds);
                }
            });
        }
    }

    /**
     * Iterates a copy because entries are removed from markers inside the loop.
     */
    private void clearMarkers() {
        ArrayList<LightningMarker> copy = new ArrayList<LightningMarker>(markers.values());
        for (LightningMarker marker: copy) {
            marker.remove();
            markers.remove(marker.getKey());
        }
    }

    private void removeMarkersOutside(LatLngBounds bounds) {
        ArrayList<LightningMarker> copy = new ArrayList<LightningMarker>(markers.values());
        for (LightningMarker marker: copy) {
            if (!marker.isWithin(bounds)) {
                marker.remove();
                markers.remove(marker.getKey());
            }
        }
    }

    /**
     * Zooming out drops every marker before the new result is drawn. Otherwise markers still in
     * view are kept and only those outside are removed.
     */
    private void trimMarkers(LatLngBounds bounds) {
        if (zoomingOut) {
            clearMarkers();
        } else {
            removeMarkersOutside(bounds);
        }
    }

    private void addStrikes(final WDTLightningStrikeData strikeData, final LatLngBounds bounds) {
        if (mapReference == null || strikeData == null) {
            return;
        }
        final GoogleMap map = mapReference.get();
        if (map != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. If any corner of the view moved 10 degrees or more
                    // since the query, the result is discarded and nothing is trimmed.
                    LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                    if (isNear(bounds, visibleBounds, 10.0)) {
                        trimMarkers(visibleBounds);
                        double[] longs = strikeData.getLongitudes();
                        double[] lats = strikeData.getLatitudes();
                        double[] times = strikeData.getTimes();
                        for (int i = 0; i < strikeData.getCount(); ++i) {
                            LatLng location = new LatLng(lats[i], longs[i]);
                            String key = LightningMarker.locationKey(location);
                            // Skips strikes whose location key already has a marker, including
                            // earlier strikes in this same batch, and strikes outside the current
                            // view.
                            if (!markers.containsKey(key) && visibleBounds.contains(location)) {
                                LightningMarker marker = new LightningMarker(map, location, (long) times[i]);
                                // A new marker is faded against the wall clock here; later setTime
                                // calls fade it against the animation time instead.
                                marker.updateAlpha(DateUtils.currentTimeMillis());
                                markers.put(key, marker);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns without work for a null or empty set, or when no map was set.
     */
    public void storeStrikes(final Set<WDTLightningStrike> strikes) {
        if (mapReference == null || strikes == null || strikes.size() == 0) {
            return;
        }

        final GoogleMap map = mapReference.get();
        if (map != null) {
            final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            getWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    WDTDate now = WDTDate.now();
                    // The cache is purged once the last purge is more than three minutes old.
                    if (currentDate.getAge().getMillis() > maxStrikeAge) {
                        MWRNativeLib.lightningCachePurge();
                        currentDate = now;
                    }

                    // The write follows any purge on the same worker, so the strikes just written
                    // are not purged by it.
                    MWRNativeLib.lightningCacheWriteStrikes(strikes);

                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                            // Re-queries only if the view is still near where it was when the
                            // strikes arrived.
                            if (isNear(bounds, visibleBounds, 10.0))
                            fetchStrikes(map.getCameraPosition());
                        }
                    });
                }
            });
        }
    }

    public void clear() {
        clearMarkers();
    }

    /**
     * currentTime is used by the next native query, and every existing marker is faded against it
     * immediately.
     */
    public void setTime(GregorianCalendar d, boolean isToday) {
        currentTime = d.getTimeInMillis();

        ArrayList<LightningMarker> markersCopy = new ArrayList<LightningMarker>(markers.values());
        for (LightningMarker marker: markersCopy) {
            marker.updateAlpha(currentTime);
        }
    }

    public void clearMap() {
        GoogleMap map = mapReference.get();
        if (map != null) {
            map.clear();
            // The map's markers are gone, so their keys go too and those strikes can be added again.
            markers.clear();
        }
    }
}
