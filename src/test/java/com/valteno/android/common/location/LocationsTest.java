package com.valteno.android.common.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.valteno.android.common.application.TestApplication;
import com.valteno.android.common.prefs.WDTPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubhost.AppRunner;


@RunWith(AppRunner.class)
@Config(application = TestApplication.class)
public class LocationsTest {
    private final List<Object> events = new ArrayList<Object>();
    private static final String[] KEYS = {"savedLocations", "currentLocation"};
    private LocationManager2 appManager;
    private final String[] appValues = new String[KEYS.length];

    @Before
    public void freshManager() {
        appManager = ReflectionHelpers.getStaticField(LocationManager2.class, "instance");
        for (int i = 0; i < KEYS.length; i++) {
            appValues[i] = WDTPrefs.stringForKey(KEYS[i]);
        }
        ReflectionHelpers.setStaticField(LocationManager2.class, "instance", null);
        LocationManager2.getInstance().addObserver((observable, event) -> events.add(event));
    }

    /** The app's manager and its stored locations are back for the tests that follow in this JVM (one store for all). */
    @After
    public void appManagerBack() {
        ReflectionHelpers.setStaticField(LocationManager2.class, "instance", appManager);
        for (int i = 0; i < KEYS.length; i++) {
            if (appValues[i] == null) {
                WDTPrefs.remove(KEYS[i]);
            } else {
                WDTPrefs.setString(appValues[i], KEYS[i]);
            }
        }
        WDTPrefs.apply();
    }

    @Test
    public void savedLocationsAreKeptSelectedAndNotifiedOnEveryChange() {
        LocationManager2 manager = LocationManager2.getInstance();
        WDTLocation austin = new WDTLocation("Austin, TX", 30.26715, -97.74306);
        austin.setIdentifier("a");
        WDTLocation norman = new WDTLocation("Norman, OK", 35.22257, -97.43948);
        norman.setIdentifier("n");
        manager.addLocation(austin, null);
        manager.addLocation(norman, null);
        manager.selectLocation(norman);
        assertEquals(LocationManager2.LocationEvent.SELECTED, events.get(events.size() - 1));

        WDTLocation renamed = new WDTLocation(norman);
        renamed.setName("Home");
        events.clear();
        manager.updateLocation(norman, renamed, null);
        assertEquals(LocationManager2.LocationEvent.STATIC, events.get(events.size() - 1));

        ReflectionHelpers.setStaticField(LocationManager2.class, "instance", null);
        manager = LocationManager2.getInstance();
        assertEquals(2, manager.getLocations().size());
        assertEquals("Home", manager.getSelectedLocation().getName());

        // A first fix puts the current location in front; the selection stays on the same place.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.0);
        fix.setLongitude(-97.0);
        manager.onLocationChanged(fix);
        assertEquals("Current Location", manager.getAllLocations().get(0).getName());
        assertEquals("Home", manager.getSelectedLocation().getName());

        manager.removeLocation(renamed, null);
        assertEquals(1, manager.getLocations().size());
        assertEquals("Austin, TX", manager.getLocations().get(0).getName());
    }

    @Test
    public void jsonWithoutLocationsOrWithBadOnesGivesOnlyValidLocations() {
        assertTrue(WDTLocationAdapter.fromJsonArray(null).isEmpty());

        JsonArray array = JsonParser.parseString("[{\"name\":\"Austin, TX\",\"id\":\"7\",\"tileName\":\"LLG1573501816\","
                + "\"latitude\":0,\"longitude\":0,\"zip\":\"78701\"},{\"name\":\"Nowhere\",\"latitude\":95,\"longitude\":0}]").getAsJsonArray();
        List<WDTLocation> locations = WDTLocationAdapter.fromJsonArray(array);
        assertEquals(1, locations.size());
        // (0,0) from the server stands for "decode the tile".
        assertEquals(30.275, locations.get(0).getLatitude(), 0.01);
        assertEquals(-97.742, locations.get(0).getLongitude(), 0.01);
        assertEquals("LLG1573501816", WDTLocationAdapter.toJsonObject(locations.get(0)).get("tileName").getAsString());
    }
}
