package com.valteno.android.weatherradio;

import com.valteno.android.common.feeds.datamodel.weather.WDTStormReport;
import com.valteno.android.common.maps.lightning.WDTLightningStrike;
import com.valteno.android.common.maps.lightning.WDTLightningStrikeData;
import com.valteno.android.common.maps.stormreport.WDTStormReportData;

import java.util.ArrayList;
import java.util.Set;

public class MWRNativeLib {

	static {
		// The native library loads with the class; every method below depends on it.
		System.loadLibrary("MWR");
	}

	// ******************** LIGHTNING ********************

	// Native methods

	/**
	 * Initialize cache index.
	 * @param cacheDbPath Path of the cache database.
	 */
	public static native void lightningCacheInit(String cacheDbPath);

	/**
	 * Remove all data from cache.
	 */
	public static native void lightningCachePurge();

	/**
	 * Write the target {@link Set} of {@link WDTLightningStrike} to cache.
	 * @param strikes {@link Set} to write to cache.
	 */
	public static native void lightningCacheWriteStrikes(Set<WDTLightningStrike> strikes);

	/**
	 * Write the target {@link ArrayList} of {@link WDTStormReport} to cache.
	 * @param srList {@link ArrayList} to write to cache.
	 */
	public static native void lightningCacheWriteReports(ArrayList<WDTStormReport> srList);

	/**
	 * Bounds are in degrees; maxClustered caps the markers returned at this zoom.
	 */
	public static native WDTStormReportData getReportMarkersForBounds(double minlat, double maxlat, double minlon, double maxlon, float zoom, int maxClustered);

	/**
	 * startTime limits strikes to those at or after it, in the native code's time units.
	 */
	public static native WDTLightningStrikeData getLightningMarkersForBounds(double minlat, double maxlat, double minlon, double maxlon, float zoom, long startTime, int maxClustered);
}
