/*
 * Builds an Observation from a map with only temperature, humidity and day/night values, and
 * checks that describeAll speaks the values it has and skips visibility and sunset, which the map
 * lacks.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteno.android.common.dates.DateFormatter;

import java.util.HashMap;

import org.junit.Test;

/** The spoken details of the current conditions leave out what the feed did not report. */
public class ObservationTest {
    @Test
    public void detailsLeaveOutAMissingVisibilityAndSunset() {
        // Values are strings; there are no visibility or sunset keys.
        HashMap<String, Object> data = new HashMap<>();
        data.put("temp_F", "72");
        data.put("rh", "64");
        data.put("day_night", "day");
        data.put("day", "day");
        // The "us" formatter goes with the temp_F value, which is spoken as 72 degrees.
        Observation observation = new Observation(data, new DateFormatter("yyyy-MM-dd HH:mm:ss"), new UnitFormatter("us"));

        String details = observation.describeAll();
        assertTrue(details, details.startsWith("The temperature is 72 degrees."));
        assertTrue(details, details.contains("The relative humidity is 64 percent."));
        assertFalse(details, details.contains("Visibility"));
        assertFalse(details, details.contains("Sunset"));
    }
}
