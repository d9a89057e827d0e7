/*
 * Converts coordinates to and from a tile name made of the prefix "LLG", five digits of longitude
 * minutes and five digits of latitude minutes. Encoding shifts longitude into the 0–360 range,
 * rounds each coordinate to three decimals, converts it to minutes and floors it. Decoding adds
 * half a minute and divides by 60, so it returns the centre of the one-minute cell, with longitude
 * shifted back to the signed range.
 */
package com.valteno.android.common.location;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class LocationCodec {

    /**
     * Both decoders return this when the name has the wrong length or prefix, so callers must
     * compare against it before using the result as a coordinate.
     */
    public static double INVALID_VALUE = -999;

    static private double round3(double value) {
        // Rounds half up to three decimals: 40.7128 → floor(40712.8 + 0.5) = 40713 → 40.713.
        return ((int) Math.floor((value * 1000.0) + 0.5) / 1000.0);
    }

    static private String padToFiveDigits(int code) {
        return String.format(Locale.US, "%05d", code);
    }

    static public double toMinutes(double degrees) {
        return round3(degrees) * 60.0;
    }

    static public double toDegrees(double minutes) {
        return minutes / 60.0;
    }

    static public double toPositiveDegrees(double degrees) {
        return (degrees < 0 ? degrees + 360.0 : degrees);
    }

    static public double toSignedDegrees(double degrees) {
        return (degrees >= 180.0 ? degrees - 360.0 : degrees);
    }


    static public String encode(Location location) {
        return LocationCodec.encode(location.getLatitude(), location.getLongitude());
    }

    static public String encode(LatLng latLng) {
        return LocationCodec.encode(latLng.latitude, latLng.longitude);
    }

    static public String encode(WDTLocation location) {
        return LocationCodec.encode(location.getLatitude(), location.getLongitude());
    }

    /**
     * Example: (40.7128, -74.0060) gives longitude 285.994, then 17159.64 minutes, then "17159";
     * latitude 40.713 gives 2442.78 minutes, then "02442"; the result is "LLG1715902442".
     */
    static public String encode(double latitude, double longitude) {

        double longitudePositive = LocationCodec.toPositiveDegrees(longitude);
        double longitudeMinutes = LocationCodec.toMinutes(longitudePositive);
        double latitudeMinutes = LocationCodec.toMinutes(latitude);

        int longitudeFloor = (int) Math.floor(longitudeMinutes);
        int latitudeFloor = (int) Math.floor(latitudeMinutes);

        String longitudeCode = LocationCodec.padToFiveDigits(longitudeFloor);
        String latitudeCode = LocationCodec.padToFiveDigits(latitudeFloor);

        String format = "%s%s%s";
        String tileName = String.format(format, "LLG", longitudeCode, latitudeCode);
        return tileName;
    }

    static public double decodeLatitude(String tileName) {
        if (tileName.length() != 13) {
            return INVALID_VALUE;
        }
        String layerId = tileName.substring(0, 3);
        if (!layerId.equals("LLG")) {
            return INVALID_VALUE;
        }
        String latitudeCode = tileName.substring(8, 13);
        // The half-minute offset yields the cell centre: "02442" → 2442.5 / 60 ≈ 40.7083.
        double latitudeMinutes = Double.valueOf(latitudeCode) + 0.5;
        return LocationCodec.toDegrees(latitudeMinutes);
    }

    static public double decodeLongitude(String tileName) {
        if (tileName.length() != 13) {
            return INVALID_VALUE;
        }
        String layerId = tileName.substring(0, 3);
        if (!layerId.equals("LLG")) {
            return INVALID_VALUE;
        }
        String longitudeCode = tileName.substring(3, 8);
        double longitudeMinutes = Double.valueOf(longitudeCode) + 0.5;
        double longitude = LocationCodec.toDegrees(longitudeMinutes);
        // Example: 17159.5 / 60 ≈ 285.9917, which is at least 180 and so becomes about -74.0083.
        return LocationCodec.toSignedDegrees(longitude);
    }
}
