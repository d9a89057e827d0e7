package com.valteno.android.common.maps.lightning;

/**
 * One lightning strike: where and when (ms since the epoch). libMWR reads the fields when the
 * strikes are written to its cache; equal strikes count once in a Set.
 */
public class WDTLightningStrike {

    private final double latitude;
    private final double longitude;
    private final long time;

    public WDTLightningStrike(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WDTLightningStrike)) {
            return false;
        }
        WDTLightningStrike that = (WDTLightningStrike) o;
        return latitude == that.latitude && longitude == that.longitude && time == that.time;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal strikes hash alike and a HashSet
        // keeps only one of them.
        return (Double.hashCode(latitude) * 31 + Double.hashCode(longitude)) * 31 + Long.hashCode(time);
    }
}
