/*
 * Robolectric tests of GeoNamesGeocoder's name and reverse lookups. The lookup helper starts one
 * request, then polls the main looper until the callback has delivered a list, so each test reads
 * plain results. An error callback fails the test.
 */
package com.valteno.android.common.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.application.TestApplication;
import com.valteno.android.common.location.WDTLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubhost.AppRunner;


@RunWith(AppRunner.class)
@Config(application = TestApplication.class)
public class GeoNamesGeocoderTest {

    /** Runs one lookup and waits for its callback on the main thread. */
    private static List<WDTLocation> lookup(String name, LatLng latLng) throws InterruptedException {
        // Holds the list the callback delivers, and its size shows how many callbacks came.
        final List<List<WDTLocation>> result = new ArrayList<List<WDTLocation>>();
        AbstractGeocoder.Callback2 callback = new AbstractGeocoder.Callback2() {
            @Override
            public void onResult(AbstractGeocoder geocoder, ArrayList<WDTLocation> locations) {
                result.add(locations);
            }

            @Override
            public void onError(AbstractGeocoder geocoder, String message) {
                // Thrown from the main looper while it is idled below, which fails the test.
                throw new AssertionError(message);
            }
        };
        // A null name means a reverse lookup at latLng.
        if (name != null) {
            new GeoNamesGeocoder().geocodeName(name, callback);
        } else {
            new GeoNamesGeocoder().reverseGeocode(latLng, callback);
        }
        // Up to 250 rounds of 20 ms, about 5 seconds, and each round lets queued main-thread work,
        // including the callback, run.
        for (int i = 0; i < 250 && result.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Expects exactly one callback, with a non-null list.
        assertEquals(1, result.size());
        assertNotNull(result.get(0));
        return result.get(0);
    }

    @Test
    public void placePostalAndAirportSearchesNameTheirResults() throws Exception {
        List<WDTLocation> springfields = lookup("springfield", null);
        // Expects two matches in this order, checking the first one's name, ZIP code and latitude.
        assertEquals(2, springfields.size());
        assertEquals("Springfield, MO", springfields.get(0).getName());
        assertEquals("65806", springfields.get(0).getZipCode());
        assertEquals(37.21533, springfields.get(0).getLatitude(), 1e-6);
        assertEquals("Springfield, IL", springfields.get(1).getName());

        // The padded code is expected to find the airport as if it had been trimmed.
        List<WDTLocation> airports = lookup(" AUS ", null);
        assertEquals("Austin-Bergstrom International Airport, TX", airports.get(0).getName());
        assertEquals("78719", airports.get(0).getZipCode());

        // Outside the US the country name comes from the countryCodes asset.
        List<WDTLocation> postal = lookup("00901", null);
        assertEquals("San Juan, Puerto Rico", postal.get(0).getName());

        // An unknown name is expected to give an empty list, not an error.
        assertEquals(0, lookup("Atlantis", null).size());
    }

    @Test
    public void reverseLookupGivesTheNearestPlaceAtTheAskedPoint() throws Exception {
        List<WDTLocation> places = lookup(null, new LatLng(30.51, -97.68));
        assertEquals(1, places.size());
        assertEquals("Round Rock, TX", places.get(0).getName());
        assertEquals("78664", places.get(0).getZipCode());
        // The returned coordinates are the asked point itself, to within 1e-9, not the place's own
        // position.
        assertEquals(30.51, places.get(0).getLatitude(), 1e-9);
        assertEquals(-97.68, places.get(0).getLongitude(), 1e-9);
    }
}
