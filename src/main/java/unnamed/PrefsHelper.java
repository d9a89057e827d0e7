/*
 * Runs one-time preference setup when the app version changes, and wraps a few preference keys in
 * typed getters and setters over WDTPrefs. onAppVersionChanged compares the stored version name
 * with the current one: with no stored version it writes first-install defaults, with a different
 * one it migrates legacy keys, and in both cases it then stores the new version so the work runs
 * once per version. Each setter follows its write with WDTPrefs.apply.
 */
package unnamed;

import com.google.gson.JsonArray;
import android.content.Context;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;

import java.util.ArrayList;

public final class PrefsHelper {

    public static void onAppVersionChanged(Context context) {
        String lastVersion = WDTPrefs.stringForKey("lastAppVersion");
        String version = AppConfig.getInstance().getVersionName();

        // Also handles the first run, since equals with a null stored version returns false and
        // setup goes ahead.
        if (version.equals(lastVersion)) {
            return;
        }

        // A stored version means an earlier version already ran, so existing preferences are
        // migrated rather than replaced with defaults.
        if (lastVersion != null) {
            migrateLegacy(context);
        }
        else {
            // Set the default shared preferences
            setDefaults(context);
        }

        // The version is recorded only after setup returns, so if setup throws, the next call runs
        // it again.
        WDTPrefs.setString(version, "lastAppVersion");
        WDTPrefs.apply();
    }

    private static void setDefaults(Context context) {
        // Only set defaults if they're missing
        String savedLocations = WDTPrefs.stringForKey("savedLocations");

        // savedLocations serves as the marker: if it is present, even as an empty string, the
        // whole block is skipped and no existing setting is overwritten.
        if (savedLocations == null) {
            WDTPrefs.setString("", "savedLocations");
            WDTPrefs.setBoolean(false, "backgroundTracking");

            // These are the same v2 map keys that convertLegacyCoordinates fills for upgrades, so
            // both paths leave the map in one format.
            WDTPrefs.setDouble(38.63, "mapCenterLatv2");
            WDTPrefs.setDouble(-98.37, "mapCenterLonv2");
            WDTPrefs.setFloat(3f, "mapZoomv2");

            String weatherOverlay = ResourceUtils.getString(R.string.defaultWeatherOverlay);
            String layerParams = ResourceUtils.getString(R.string.defaultLayerParams);
            String layerStyle = ResourceUtils.getString(R.string.defaultLayerStyle);
            WDTPrefs.setString(weatherOverlay, "mapSevereOvlyProduct");
            WDTPrefs.setString(layerParams, "mapOvlyParmsFormat");
            WDTPrefs.setString(layerStyle, "mapOverlayStyle");

            WDTPrefs.setString("", "LAST_PUSHED_LOCATION_ALERT_ID");
            WDTPrefs.setBoolean(false, "showStormReports");
            WDTPrefs.setBoolean(false, "showLightning");
            WDTPrefs.setBoolean(true, "animateMaps");
        }
    }

    private static void migrateLegacy(Context context) {
        convertLegacyCoordinates();
        // onAppVersionChanged applies again after storing the version, so the migration and the
        // version write are each followed by an apply.
        WDTPrefs.apply();
    }

    private static void convertLegacyCoordinates() {
        Integer legacyLat = WDTPrefs.intForKeyOrDefault("mapCenterLat", 0);
        Integer legacyLon = WDTPrefs.intForKeyOrDefault("mapCenterLon", 0);
        Integer legacyZoom = WDTPrefs.intForKeyOrDefault("mapZoom", 0);

        // Zero is both the default for a missing key and the skip signal, so conversion runs only
        // when all three legacy values exist and are nonzero; a stored latitude or longitude of
        // exactly 0 is left unconverted.
        if (legacyLat != 0 && legacyLon != 0 && legacyZoom != 0) {
            // Legacy values are integers scaled by one million, for example 38630000 / 1000000 =
            // 38.63 and -98370000 / 1000000 = -98.37.
            double lat = legacyLat / 1000000d;
            double lon = legacyLon / 1000000d;
            float zoom = legacyZoom;

            WDTPrefs.setDouble(lat, "mapCenterLatv2");
            WDTPrefs.setDouble(lon, "mapCenterLonv2");
            WDTPrefs.setFloat(zoom, "mapZoomv2");

            // The legacy keys are removed only after the v2 values are written, so a later
            // migration finds zeros and does not convert again.
            WDTPrefs.remove("mapCenterLat");
            WDTPrefs.remove("mapCenterLon");
            WDTPrefs.remove("mapZoom");
        }

        // Gives upgraded installs the same animateMaps default that setDefaults writes for new
        // installs, without changing a value the user already chose.
        if (!WDTPrefs.containsKey("animateMaps")) {
            WDTPrefs.setBoolean(true, "animateMaps");
        }
    }

    public static int getMaxFreeLocations() {
        // SubscriptionSync.updateLimits sends this and the paid limit to the push server.
        return 10;
    }

    public static int getMaxPaidLocations() {
        return 30;
    }

    public static boolean isAnimateMaps() {
        return WDTPrefs.booleanForKey("animateMaps");
    }

    public static JsonArray getSubscriptionAlertTypes() {
        return WDTPrefs.jsonArrayForKey("subscriptionAlertTypes");
    }

    public static void saveSubscriptionAlertTypes(ArrayList<String> alertTypes) {
        if (alertTypes != null) {
            // A null conversion result leaves the stored list unchanged.
            JsonArray types = JsonUtils.toJsonArray(alertTypes);
            if (types != null) {
                WDTPrefs.setJsonArray(types, "subscriptionAlertTypes");
                WDTPrefs.apply();
            }
        }
    }

    public static int getLastTutorialVersion() {
        return WDTPrefs.intForKeyOrDefault("lastTutorialVersion", 0);
    }

    public static void setLastTutorialVersion(int version) {
        WDTPrefs.setInt(version, "lastTutorialVersion");
        WDTPrefs.apply();
    }

    public static boolean isBackgroundTracking() {
        return WDTPrefs.booleanForKey("backgroundTracking");
    }

    public static void setBackgroundTracking(boolean enabled) {
        WDTPrefs.setBoolean(enabled, "backgroundTracking");
        WDTPrefs.apply();
    }
}
