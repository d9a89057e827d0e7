package com.valteno.android.common.prefs;

/**
 * The unit system that values are shown in. The app offers no units setting, so it is always
 * the feeds' own US units.
 */
public class UnitPrefs {
    public static String getUnitSystem() {
        return "us";
    }

    /**
     * Always false while getUnitSystem returns "us".
     */
    public static boolean isMetric() {
        return "metric".equals(getUnitSystem());
    }
}
