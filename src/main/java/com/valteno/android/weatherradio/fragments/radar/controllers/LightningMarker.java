/*
 * Wraps one Google Maps marker for a lightning strike; every strike marker uses one bolt icon that
 * is loaded the first time it is needed. The clusterer keys markers with locationKey and creates
 * them on the main thread. It fades them with updateAlpha as the animation time moves and removes
 * them when they leave the view.
 */
package com.valteno.android.weatherradio.fragments.radar.controllers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.weatherradio.R;

import unnamed.DateUtils;

public class LightningMarker {

    /**
     * Scales each coordinate by 100, adds 5, rounds, and joins the longitude digits to the
     * latitude digits. For example, longitude -97.123 gives -9707 and latitude 35.456 gives 3551,
     * so the key is "-97073551". Points that round to the same pair share one key.
     */
    public static String locationKey(LatLng position) {
        long longKey = Math.round(position.longitude * 100 + 5);
        long latKey = Math.round(position.latitude * 100 + 5);
        return String.format("%s%s", Long.toString(longKey), Long.toString(latKey));
    }

    private static BitmapDescriptor icon;

    private static BitmapDescriptor loadIcon() {
        if (icon == null) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.wdt_map_lightning_bolt);
        }
        return icon;
    }

    private static int activeCount = 0;
    private long strikeTime;
    private Marker marker;

    public LightningMarker(GoogleMap map, LatLng location, long time) {
        marker = map.addMarker(new MarkerOptions().icon(loadIcon()).position(location));
        strikeTime = time;
        ++activeCount;
    }

    public void updateAlpha(long now) {
        long dt = DateUtils.millisPerMinute * 30;
        long difference = DateUtils.difference(now, strikeTime);
        // With dt set to 30 minutes, a difference of 15 minutes gives alpha 0.5, and any negative
        // difference gives 0.
        float alpha = difference < 0 ? 0.0f : 1.0f - ((float)difference / (float)dt);
        marker.setAlpha(alpha);
    }

    public String getKey() {
        return locationKey(marker.getPosition());
    }

    public boolean isWithin(LatLngBounds bounds) {
        return bounds.contains(marker.getPosition());
    }

    public void remove() {
        marker.remove();
        --activeCount;
    }
}
