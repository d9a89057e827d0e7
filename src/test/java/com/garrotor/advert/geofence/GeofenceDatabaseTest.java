/*
 * Robolectric tests of geofence storage: regions and beacons saved together and sorted out by
 * type, monitored state kept across saves, beacon enter and exit events written through
 * GimbalEventHandler and read back, and settings that depend on the location permission. Each test
 * starts from a fresh GeofenceDatabase singleton, and AsyncTasks run inline, so every write is
 * visible as soon as the call returns.
 */
package com.garrotor.advert.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeofenceDatabaseTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The helper is a process-wide singleton; each test gets the database of its own app.
        Field instance = GeofenceDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Runs every AsyncTask on the calling thread at once, so saves and event writes have
        // finished before the assertions read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void regionsAndBeaconsAreStoredAndMonitoringSurvivesAnUpdate() {
        GeofenceDatabase db = GeofenceDatabase.getInstance(app);
        // The apostrophe in the id checks that an id holding a quote character is stored, matched
        // and marked monitored like any other.
        GeofenceRegion downtown = new GeofenceRegion("r'1", "Downtown", 30.27, -97.74, 500f, 7, 1);
        GeofenceRegion airport = new GeofenceRegion("r2", "Airport", 30.19, -97.67, 900f, 8, 0);
        GeofenceBeacon lobby = new GeofenceBeacon("b1", "Lobby", "f7826da6", 3, 9, 30.26, -97.74, 20f, 7, 2);
        // Regions and beacons go in as one mixed list. The two reads that follow expect them
        // sorted back out by type, each in the order given.
        db.saveGeofences(new ArrayList<Object>(Arrays.asList(downtown, airport, lobby)));

        assertEquals(Arrays.asList(downtown, airport), db.getRegions());
        assertEquals(Arrays.asList(lobby), db.getBeacons());

        db.updateMonitoredRegions(new String[]{"r'1"});
        // The second save leaves out the beacon. The test expects the beacon list to be empty
        // afterward, and the region marked monitored before to stay monitored.
        db.saveGeofences(new ArrayList<Object>(Arrays.asList(downtown, airport)));
        assertEquals(Arrays.asList(downtown), db.getMonitoredRegions());
        assertEquals(Arrays.asList(airport), db.getUnmonitoredRegions());
        assertTrue(db.getBeacons().isEmpty());
    }

    @Test
    public void beaconEventsAreStoredAndReadBackWithTheBeaconName() throws Exception {
        GeofenceDatabase db = GeofenceDatabase.getInstance(app);
        GimbalEventHandler.reportEnterEvent(app, "b1", "Lobby");
        GimbalEventHandler.reportExitEvent(app, "b1", "Lobby");
        try {
            // An empty id must throw IllegalArgumentException, and the event count of two below
            // shows that nothing was stored for it.
            GimbalEventHandler.reportEnterEvent(app, "", "Lobby");
            fail("an empty id is refused");
        } catch (IllegalArgumentException expected) {
        }

        // Relies on the map's values coming back in the order the events were reported, enter
        // before exit.
        List<JSONObject> events = new ArrayList<JSONObject>(db.getEvents().values());
        assertEquals(2, events.size());
        assertEquals("ENTER", events.get(0).getString("type"));
        assertEquals("EXIT", events.get(1).getString("type"));
        assertEquals("gimbal", events.get(0).getString("external_source"));
        assertEquals("b1", events.get(0).getString("external_id"));
        assertEquals("Lobby", events.get(0).getString("external_name"));

        // Deletes by the integer keys of the event map, which is expected to leave it empty.
        db.deleteEvents(db.getEvents().keySet().toArray(new Integer[0]));
        assertTrue(db.getEvents().isEmpty());
    }

    @Test
    public void activeGeofencingNeedsLocationPermissionAndIsKept() throws Exception {
        GeofenceSettings.setActiveGeofencingEnabled(app, false);
        // Without ACCESS_FINE_LOCATION, the call to disable is expected to have no effect.
        assertTrue("ignored without the permission", GeofenceSettings.isActiveGeofencingEnabled(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofenceSettings.setActiveGeofencingEnabled(app, false);
        assertFalse(GeofenceSettings.isActiveGeofencingEnabled(app));
        // Once the permission is granted, disabling is expected to record a DISABLE event, read
        // here as the first value of the event map.
        JSONObject event = GeofenceDatabase.getInstance(app).getEvents().values().iterator().next();
        assertEquals("DISABLE", event.getString("type"));

        GeofenceSettings.setPeriodForDispatchEventsTask(app, 60000);
        assertEquals(60000, GeofenceSettings.getPeriodForDispatchEventsTask(app));
        try {
            // A zero period must be refused with IllegalArgumentException.
            GeofenceSettings.setPeriodForDispatchEventsTask(app, 0);
            fail("a zero period is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
