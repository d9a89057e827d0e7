package com.valteno.android.common.maps.lightning;

/**
 * The strikes libMWR returns for a bounds query, as parallel arrays; times are ms since the epoch.
 */
public class WDTLightningStrikeData {

    private final double[] latitudes;
    private final double[] longitudes;
    private final double[] times;

    public WDTLightningStrikeData(double[] latitudes, double[] longitudes, double[] times) {
        this.latitudes = latitudes;
        this.longitudes = longitudes;
        this.times = times;
    }

    /**
     * The count comes from latitudes alone, so the three arrays must have the same length.
     */
    public int getCount() {
        return latitudes.length;
    }

    /**
     * The held arrays are returned, not copies, so changes by the caller show through.
     */
    public double[] getLatitudes() {
        return latitudes;
    }

    public double[] getLongitudes() {
        return longitudes;
    }

    public double[] getTimes() {
        return times;
    }
}
