/*
 * Turns a coordinate into a tile name. Longitude is shifted into 0..360, and both values are
 * rounded to three decimals, converted to arc minutes and floored. The two indices are then
 * zero-padded after the prefix LLG.
 */
package com.valteno.android.pushlib;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

final class TileUtils {
    private static double UNSET_COORD = -999;

    static double roundCoordinate(double v) {
        // Rounds half up to three decimals: 12.3456 gives floor(12346.1) / 1000 = 12.346.
        return (int) Math.floor(v * 1000 + 0.5f) / 1000.0;
    }

    static String padIndex(int v) {
        return String.format(Locale.US, "%05d", v);
    }

    public static double toArcMinutes(double v) {
        return TileUtils.roundCoordinate(v) * 60.f;
    }

    public static double wrapLongitude(double v) {
        if (v < 0) {
            return v + 360.0;
        }
        return v;
    }
    public static String getTileName(Location location) {
        return TileUtils.buildTileName(location.getLatitude(), location.getLongitude());
    }

    public static String getTileName(LatLng location) {
        return TileUtils.buildTileName(location.latitude, location.longitude);
    }

    public static String buildTileName(double latitude, double longitude) {
        double lon = TileUtils.toArcMinutes(TileUtils.wrapLongitude(longitude));
        double lat = TileUtils.toArcMinutes(latitude);

        // Example: latitude 40.7128 and longitude -74.006 give lon 285.994 * 60 = 17159.64 and lat
        // 40.713 * 60 = 2442.78, so the name is LLG1715902442.
        int x = (int)Math.floor(lon);
        int y = (int)Math.floor(lat);

        return String.format("%s%s%s", "LLG", TileUtils.padIndex(x), TileUtils.padIndex(y));
    }
}
