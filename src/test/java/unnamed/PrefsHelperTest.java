/*
 * Stores preferences as an older version left them, runs the version-change migration, and checks
 * the results. The integer map centre becomes double degrees under new keys, the zoom moves to a
 * float key and the old keys are removed. Map animation reads as on, and lastAppVersion is set to
 * the current version name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteno.android.common.application.TestApplication;
import com.valteno.android.common.prefs.WDTPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The preferences an upgrade from an older version migrates at start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PrefsHelperTest {
    @Test
    public void upgradeConvertsLegacyMapCentre() {
        // An older stored version is what makes onAppVersionChanged migrate.
        WDTPrefs.setString("0.9", "lastAppVersion");
        // Stored as millionths of a degree: 40712000 becomes 40.712 and -74006000 becomes -74.006.
        WDTPrefs.setInt(40712000, "mapCenterLat");
        WDTPrefs.setInt(-74006000, "mapCenterLon");
        WDTPrefs.setInt(7, "mapZoom");
        WDTPrefs.apply();

        PrefsHelper.onAppVersionChanged(RuntimeEnvironment.getApplication());

        // Compared within 1e-9, since the division may not give exactly 40.712.
        assertEquals(40.712, WDTPrefs.doubleForKey("mapCenterLatv2"), 1e-9);
        assertEquals(-74.006, WDTPrefs.doubleForKey("mapCenterLonv2"), 1e-9);
        assertEquals(7f, WDTPrefs.floatForKey("mapZoomv2"), 0f);
        assertFalse(WDTPrefs.containsKey("mapCenterLat"));
        assertTrue(PrefsHelper.isAnimateMaps());
        assertEquals(AppConfig.getInstance().getVersionName(), WDTPrefs.stringForKey("lastAppVersion"));
    }
}
