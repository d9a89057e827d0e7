/*
 * Wraps one map marker for a storm report, taking the title and snippet from the report and
 * choosing an icon by report title. Icons are cached per derived name in a static map shared by
 * all markers. StormReportMarkers keys these markers by getReportId and trims them with isWithin
 * and remove.
 */
package com.valteno.android.weatherradio.fragments.radar.controllers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.feeds.datamodel.weather.WDTStormReport;

import java.util.HashMap;
import java.util.Locale;

import unnamed.BitmapUtils;

public class StormReportMarker {

    private static HashMap<String, BitmapDescriptor> iconCache = new HashMap<String, BitmapDescriptor>();
    private static int count = 0;
    private Marker marker;
    private Integer reportId;

    public StormReportMarker(GoogleMap map, WDTStormReport report) {
        marker = map.addMarker(
                new MarkerOptions()
                        .position(report.getLocation())
                        .title(report.getMarkerTitle())
                        .snippet(report.getMarkerSnippet())
                        .icon(loadIcon(report)));
        ++count;
        reportId = report.getIdentifier();
    }

    private BitmapDescriptor loadIcon(WDTStormReport report) {
        // Lowercases the title and turns spaces into underscores, so "Funnel Cloud" becomes
        // "wdt_map_sr_funnel_cloud". A name with no drawable falls back to the generic report
        // icon, which is cached under the derived name so later lookups for that name skip the
        // failing step.
        String title = report.getTitle().toLowerCase(Locale.US).replace(" ", "_");
        String iconName = String.format("wdt_map_sr_%s", title);
        BitmapDescriptor icon = iconCache.get(iconName);
        if (icon == null) {
            icon = BitmapUtils.createDescriptorFromName(iconName);
            if (icon == null) {
                icon = BitmapUtils.createDescriptorFromName("wdt_map_sr_report");
            }
            iconCache.put(iconName, icon);
        }
        return icon;
    }

    public Integer getReportId() {
        return reportId;
    }

    public boolean isWithin(LatLngBounds bounds) {
        return bounds.contains(marker.getPosition());
    }

    public void remove() {
        marker.remove();
        --count;
    }
}
