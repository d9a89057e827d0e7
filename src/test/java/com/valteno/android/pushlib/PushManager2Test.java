/*
 * Tests PushManager2 against the production instance of PushService. It covers registration with
 * the listener's types and locations, a new registration after the server drops the device, the
 * location quota, a rejected location, a lightning registration conflict, an empty event list and
 * token changes. setUp clears both singletons and the preference store, then configures the
 * manager. Each test calls register first and uses Result with await to turn the manager's
 * callbacks into values. tearDown deletes the device from the server so tests don't affect one
 * another.
 */
package com.valteno.android.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.PushService;

import stubhost.AppRunner;

/** PushManager2 against the stand-in push service, set up as LocationManager2.configurePush does. */
@RunWith(AppRunner.class)
@Config(application = android.app.Application.class)
public class PushManager2Test {
    /**
     * The server used when staging is off, which matches setUseStaging(false) in setUp.
     */
    private final PushService server = PushService.PRODUCTION;
    private PushManager2 push;
    private boolean setupComplete;

    /**
     * Captures a single callback, and done tells await that onResult has run.
     */
    private static class Result implements PushManager2.ResultCallback {
        JsonObject json;
        IOException error;
        boolean done;

        @Override
        public void onResult(JsonObject result, IOException error) {
            this.json = result;
            this.error = error;
            this.done = true;
        }
    }


    @Before
    public void setUp() throws Exception {
        // A fresh app per test: the singletons and the preference store start again.
        for (Class<?> type : new Class<?>[]{PushManager.class, PushManager2.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Dropping the cached preferences stops a PUSH_UUID saved by an earlier test from being
        // reused.
        PreferenceStore.prefs = null;
        push = PushManager2.getInstance();
        push.init(RuntimeEnvironment.getApplication());
        // The listener supplies what setup sends: two alert types and one location named Austin.
        // onSetupComplete records that setup has finished.
        push.setListener(new PushManager2.PushListener() {
            @Override
            public void onSetupComplete() {
                setupComplete = true;
            }

            @Override
            public List<HashMap<String, Object>> getLocations() {
                HashMap<String, Object> austin = new HashMap<>();
                austin.put("name", "Austin");
                austin.put("location", new LatLng(30.27, -97.74));
                return List.of(austin);
            }

            @Override
            public List<String> getTypes() {
                return List.of("TOR", "SVR");
            }
        });
        // Sender id, API key and the staging flag are set before any test calls refreshDevice.
        push.setSenderId("000000000000");
        push.setApiKey("test-key");
        push.setUseStaging(false);
    }

    @After
    public void tearDown() {
        // Each test is an install of its own: the server forgets its device, so the next test's
        // setup (with the same GCM token) can't recover it from the token record.
        if (push.getDeviceId() != null) {
            server.removeDevice(push.getDeviceId());
        }
    }

    /**
     * Returns the server's record for the current device id, or null once the server has no such
     * device.
     */
    private PushService.Device device() {
        return server.devices().get(push.getDeviceId());
    }

    private void register() throws InterruptedException {
        push.refreshDevice();
        // Registration counts as done only when the server holds the device with both types and
        // the one location.
        await(() -> device() != null && device().types.size() == 2 && device().locations.size() == 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper so
        // callbacks posted to it run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for the callback, then returns the same Result so its fields can be checked.
     */
    private static Result await(Result result) throws InterruptedException {
        await(() -> result.done);
        return result;
    }

    @Test
    public void setupRegistersDeviceWithTypesAndLocations() throws Exception {
        register();
        assertTrue(setupComplete);
        assertEquals("[\"TOR\",\"SVR\"]", device().types.toString());
        JsonObject location = device().locations.values().iterator().next();
        assertEquals("Austin", location.get("name").getAsString());
        // The tile name the manager sent must equal TileUtils.buildTileName for the listener's
        // 30.27, −97.74.
        assertEquals(TileUtils.buildTileName(30.27, -97.74), location.get("tileName").getAsString());
        // The server's device id must also be the one stored in preferences under PUSH_UUID.
        assertEquals(push.getDeviceId(), PreferenceStore.getString("PUSH_UUID"));
        // The token can arrive after the device record, so it is awaited on its own.
        await(() -> push.getDeviceToken() != null);
    }

    @Test
    public void deviceDeletedOnServerIsRegisteredAgain() throws Exception {
        register();
        String oldId = push.getDeviceId();
        // With the device deleted on the server, the next refresh must end with a different id
        // whose record holds the location again.
        server.removeDevice(oldId);

        push.refreshDevice();
        await(() -> !oldId.equals(push.getDeviceId()) && device() != null && device().locations.size() == 1);
    }

    @Test
    public void addLocationStopsAtQuota() throws Exception {
        register();
        // One location exists after register, so places 2 to 5 bring the total to five, and place
        // 6 is refused with the quota error.
        for (int i = 2; i <= 6; i++) {
            JsonObject location = new JsonObject();
            location.addProperty("name", "Place " + i);
            location.addProperty("tileName", TileUtils.buildTileName(30 + i, -97));
            // The instance initializer calls addLocation with the Result itself as the callback,
            // before await starts polling.
            Result result = await(new Result() {{ push.addLocation(location, this); }});
            if (i <= 5) {
                assertNull(result.error);
                assertNotNull(result.json.get("id"));
            } else {
                assertEquals("Location quota exceeded.", result.error.getMessage());
            }
        }
        assertEquals(5, device().locations.size());
    }

    @Test
    public void aLocationWithoutTileOrPlaceIsNotCreated() throws Exception {
        register();
        JsonObject location = new JsonObject();
        // The location has only a name, with no tileName, so it is refused and the server keeps
        // one location.
        location.addProperty("name", "Nowhere");

        Result result = await(new Result() {{ push.addLocation(location, this); }});
        assertEquals("Missing location keys, cannot be created", result.error.getMessage());
        assertEquals(1, device().locations.size());
    }

    @Test
    public void lightningRegistrationConflictCountsAsSuccess() throws Exception {
        register();
        assertNull(await(new Result() {{ push.setQuietHours(10, 30, this); }}).error);
        // The second identical call meets an existing lightning registration, and that conflict
        // still comes back with no error.
        assertNull(await(new Result() {{ push.setQuietHours(10, 30, this); }}).error);
        // The first argument, 10, is what the server stores as the lightning registration's
        // radius.
        assertEquals("10", device().lightningRegistration.get("radius").getAsString());

        // After fetchAlertTypes succeeds, the server's record holds no lightning registration.
        assertNull(await(new Result() {{ push.fetchAlertTypes(this); }}).error);
        assertNull(device().lightningRegistration);
    }

    @Test
    public void noActiveEventsIsAnEmptyResult() throws Exception {
        register();
        Result none = await(new Result() {{ push.fetchActiveEvents(new String[]{"id", "title"}, this); }});
        assertNull(none.error);
        // No active events gives an empty JSON object, not null or an error.
        assertEquals("{}", none.json.toString());
    }

    @Test
    public void aTokenChangeIsReportedAndANullOneKeepsTheToken() throws Exception {
        register();
        await(() -> push.getDeviceToken() != null);
        String token = push.getDeviceToken();

        // A null token is reported without error and leaves the server's token as it was.
        assertNull(await(new Result() {{ push.changeToken(null, this); }}).error);
        assertEquals(token, device().fields.get("token").getAsString());

        // A new token, the first since the app was installed, recreates the device with it.
        assertNull(await(new Result() {{ push.changeToken("new-token", this); }}).error);
        assertEquals("new-token", device().fields.get("token").getAsString());
    }
}
