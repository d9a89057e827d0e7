/*
 * Checks adding, editing, deleting and syncing saved locations on the main screen, along with the
 * current-location row, against both the app's LocationManager2 and the stub push server's record
 * for this device. Each test starts through launch(), which waits for the device to register with
 * a token and alert types and then empties the list; removeSavedLocations runs again after each
 * test. Every wait goes through await, which polls a condition up to 300 times at 100 ms and fails
 * with both lists in the message. device() looks the record up by the id PushManager2 holds, so
 * the server-side helpers have nothing to read until registration is done.
 */
package com.valteno.android.weatherradio.fragments.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valteno.android.common.location.LocationCodec;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationAdapter;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.strike.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.GeoNamesService;
import stubserver.PushService;
import stubserver.StubServer;
import unnamed.PrefsHelper;

/** Jobs 7, 8 and 9 on the main screen: add, edit and delete a saved location; the current location. */
@RunWith(AppRunner.class)
public class SavedLocationsTest {
    private Phone phone;

    /** A returning user who bought nothing, past the expired welcome, on the main screen with the push device set up. */
    @Before
    public void launch() {
        // Tracking that an earlier test's app left running (LocationManager2 keeps it statically)
        // ends with that app, as it would with its process.
        LocationManager2.stopTracking();
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        // The app's push setup (device, token, alert types) settles first, as on a phone in use.
        phone.settle(Duration.ofSeconds(1));
        // The wait needs all three: a device record, at least one alert type and a token field.
        await(() -> device() != null && device().types.size() > 0 && device().fields.has("token"));
        // Even the first test starts with an empty list, both here and on the server.
        removeSavedLocations();
    }

    /**
     * No saved location, here and on the server: the tests of this class share the app's process
     * (its preferences and singletons), as launches on one phone do.
     */
    @After
    public void removeSavedLocations() {
        // The loop walks a copy of the list, so removals cannot disturb the iteration.
        for (WDTLocation location : new ArrayList<>(LocationManager2.getInstance().getLocations())) {
            LocationManager2.getInstance().removeLocation(location, null);
        }
        // Removal reaches the server asynchronously, so the wait covers the local list and the
        // server's list together.
        await(() -> LocationManager2.getInstance().getLocations().isEmpty() && serverLocations().isEmpty());
    }

    private void await(BooleanSupplier condition) {
        // Settles for up to 300 × 100 ms = 30 s, then checks the condition once more so the
        // assertion reports its final value.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            phone.settle(Duration.ofMillis(100));
        }
        // The failure message shows the local list as JSON next to the server's records, so a
        // mismatch between the two can be read from it.
        assertTrue("here " + WDTLocationAdapter.toJsonArray(LocationManager2.getInstance().getLocations()) + ", on the server "
                + (device() == null ? null : device().locations.values()), condition.getAsBoolean());
    }

    private PushService.Device device() {
        String id = PushManager2.getInstance().getDeviceId();
        return (id == null) ? null : PushService.PRODUCTION.devices().get(id);
    }

    /** The names of the locations the push server holds for this phone. */
    private List<String> serverLocations() {
        if (device() == null) {
            // This returns null, not an empty list, before the device registers; launch waits for
            // registration, so callers after it get a list.
            return null;
        }
        List<String> names = new ArrayList<>();
        for (JsonObject location : device().locations.values()) {
            names.add(location.get("name").getAsString());
        }
        return names;
    }

    private JsonObject serverLocation(String name) {
        // Matches on name only: the first record in the map's order with that name is returned, or
        // null if there is none.
        for (JsonObject location : device().locations.values()) {
            if (location.get("name").getAsString().equals(name)) {
                return location;
            }
        }
        return null;
    }

    /** The status popup ("Adding location ...") is gone. */
    private void assertPopupClosed() {
        TextView message = phone.activity().findViewById(R.id.popup_info_textview);
        // The popup's text goes into the failure message, so a popup that stays open shows what it
        // says.
        assertEquals("popup: " + message.getText(), View.GONE, phone.activity().findViewById(R.id.popup_info_view).getVisibility());
    }

    private void search(String text) {
        phone.type("locationSearchAddress", text);
        phone.enter("locationSearchAddress");
    }

    /** A location saved earlier, its row shown with its weather (a row takes touches once that has come). */
    private void saved(String name, double latitude, double longitude) {
        // Added straight through the manager rather than the UI, as a location saved on an earlier
        // run would be.
        LocationManager2.getInstance().addLocation(new WDTLocation(name, latitude, longitude), null);
        // A row is reached as the grandparent of its name text. The wait ends when the server
        // holds the name, the row shows and the row's progress bar is gone.
        await(() -> serverLocations().contains(name) && phone.shows("\"" + name + "\"") && ((View) phone.find("\"" + name + "\"").getParent()
                .getParent()).findViewById(R.id.locationDataProgressBar).getVisibility() == View.GONE);
    }

    @Test
    public void searchPickAndSaveShowsTheLocationAndSyncsIt() {
        phone.tap("\"Add location\"");
        search("Austin");
        await(() -> phone.shows("\"Austin, TX\""));
        phone.tap("\"Austin, TX\"");
        assertEquals("Austin, TX", ((TextView) phone.find("locationSaveAddress")).getText().toString());
        phone.tap("locationSaveButton");

        await(() -> phone.shows("\"Austin, TX\"") && serverLocations().contains("Austin, TX"));
        assertFalse(phone.shows("\"Add Location...\""));
        assertPopupClosed();
    }

    /** Save tapped as soon as the screen shows, before its map has loaded. */
    private void saveAtOnce() {
        // Running the pending fragment transactions puts the save screen's button in place at
        // once, so the click comes before the map has had time to load.
        phone.activity().getFragmentManager().executePendingTransactions();
        // The button is clicked directly, with no settling before the click.
        phone.find("locationSaveButton").performClick();
    }

    @Test
    public void saveBeforeTheMapHasLoadedKeepsThePlaceFoundOrStored() {
        phone.tap("\"Add location\"");
        search("Austin");
        await(() -> phone.shows("\"Austin, TX\""));
        ((ListView) phone.find("locationSearchListView")).performItemClick(null, 0, 0);
        saveAtOnce();
        await(() -> phone.shows("\"Austin, TX\"") && serverLocations().contains("Austin, TX"));
        // The tile name stored by the first save is kept, to be compared after the edit.
        String tileName = serverLocation("Austin, TX").get("tileName").getAsString();

        phone.longPress("\"Austin, TX\"");
        phone.find("\"Edit\"").performClick();
        // Saving the edit screen at once must leave the stored place, and so its tile name,
        // unchanged.
        saveAtOnce();
        // The edit is done when the Save button is gone and the popup is hidden.
        await(() -> !phone.shows("\"Save\"") && phone.activity().findViewById(R.id.popup_info_view).getVisibility() == View.GONE);
        assertEquals(tileName, serverLocation("Austin, TX").get("tileName").getAsString());
    }

    @Test
    public void aSearchWithNoMatchEmptiesTheResults() {
        phone.tap("\"Add Location...\"");
        search("Springfield");
        await(() -> phone.shows("\"Springfield, IL\""));
        ListView results = (ListView) phone.find("locationSearchListView");
        search("Atlantis");
        // A query with no match empties the results instead of keeping Springfield's.
        await(() -> results.getAdapter().getCount() == 0);
        // A blank query leaves the list empty and raises no popup; with nothing to wait for, a
        // fixed half-second settle is used.
        search("  ");
        phone.settle(Duration.ofMillis(500));
        assertEquals(0, results.getAdapter().getCount());
        assertPopupClosed();
    }

    @Test
    public void theFifthLocationDimsAddAndAddThenDoesNothing() {
        // Starts from however many locations exist and tops the list up to four, named "Place 0"
        // to "Place 3", one degree of latitude apart.
        for (int i = LocationManager2.getInstance().getLocations().size(); i < 4; i++) {
            saved("Place " + i, 40 + i, -100);
        }
        phone.tap("\"Add location\"");
        search("Norman");
        await(() -> phone.shows("\"Norman, OK\""));
        phone.tap("\"Norman, OK\"");
        phone.tap("locationSaveButton");
        // Norman is the fifth location, so the server must hold five.
        await(() -> phone.shows("\"Norman, OK\"") && serverLocations().size() == 5);

        ImageView add = (ImageView) phone.find("\"Add location\"");
        // An image alpha of 64 out of 255 dims the add button; the message carries the local
        // count.
        assertEquals("here " + LocationManager2.getInstance().getLocations().size(), 64, add.getImageAlpha());
        phone.tap("\"Add location\"");
        // At the limit, the tap opens no search screen.
        assertFalse(phone.shows("\"Search\""));
    }

    @Test
    public void editRenamesTheRowHereAndOnTheServer() {
        saved("Austin, TX", 30.26715, -97.74306);
        phone.longPress("\"Austin, TX\"");
        phone.tap("\"Edit\"");
        phone.type("locationSaveAddress", "Home");
        phone.tap("locationSaveButton");

        await(() -> phone.shows("\"Home\"") && serverLocations().contains("Home"));
        // The old name must be gone from the screen and the server, and the edit screen closed.
        assertFalse(phone.shows("\"Austin, TX\"") || serverLocations().contains("Austin, TX") || phone.shows("\"Save\""));
        assertPopupClosed();
    }

    @Test
    public void editMovesTheLocationByItsMarkerHereAndOnTheServer() {
        saved("Austin, TX", 30.26715, -97.74306);
        phone.longPress("\"Austin, TX\"");
        phone.tap("\"Edit\"");
        // The check below needs only that the longitude ends up east of -97.7 after the drag.
        phone.drag("mapFragmentContainer", 200, 0);
        phone.tap("locationSaveButton");

        // Waits until the server's tile name differs from the encoding of Austin's first position,
        // which means the move has synced.
        await(() -> !LocationCodec.encode(30.26715, -97.74306).equals(serverLocation("Austin, TX").get("tileName").getAsString()));
        JsonObject moved = serverLocation("Austin, TX");
        assertTrue(moved.get("longitude").getAsDouble() > -97.7);
        // The stored tile name must be the encoding of the stored coordinates, so it was
        // recomputed from the new position.
        assertEquals(LocationCodec.encode(moved.get("latitude").getAsDouble(), moved.get("longitude").getAsDouble()),
                moved.get("tileName").getAsString());
        // The local manager finds the location by its new code, so the move reached both sides.
        assertEquals("Austin, TX", LocationManager2.getInstance().findLocationByCode(moved.get("tileName").getAsString()).getName());
        await(() -> phone.shows("\"Austin, TX\"") && phone.activity().findViewById(R.id.popup_info_view).getVisibility() == View.GONE);
    }

    @Test
    public void deleteAfterConfirmingRemovesTheRowHereAndOnTheServer() {
        saved("Austin, TX", 30.26715, -97.74306);
        phone.longPress("\"Austin, TX\"");
        phone.tap("\"Delete\"");
        assertTrue(phone.shows("\"Remove Austin, TX?\""));
        phone.tap("\"OK\"");

        await(() -> !phone.shows("\"Austin, TX\"") && !serverLocations().contains("Austin, TX"));
        assertPopupClosed();
    }

    /** LocationManager2.syncWithServer: the server's list decides which locations stay; known ones keep their local copy. */
    @Test
    public void syncDropsWhatTheServerLostAddsWhatItGainedAndKeepsKnownLocations() {
        saved("Austin, TX", 30.26715, -97.74306);
        saved("Oklahoma City, OK", 35.46756, -97.51643);
        // Changes three records in one block under the server object's lock: Austin is renamed,
        // Oklahoma City is removed and Norman is added.
        synchronized (PushService.PRODUCTION) {
            serverLocation("Austin, TX").addProperty("name", "Renamed elsewhere");
            device().locations.values().remove(serverLocation("Oklahoma City, OK"));
            // Norman's record is built by the app's own adapter; its id is derived from the device
            // id and is also used as its map key.
            JsonObject norman = WDTLocationAdapter.toJsonObject(new WDTLocation("Norman, OK", 35.22257, -97.43948));
            norman.addProperty("id", "norman-" + device().id);
            device().locations.put("norman-" + device().id, norman);
        }
        LocationManager2.getInstance().syncWithServer();

        await(() -> phone.shows("\"Norman, OK\"") && !phone.shows("\"Oklahoma City, OK\""));
        assertTrue(phone.shows("\"Austin, TX\""));
        List<String> names = new ArrayList<>();
        for (WDTLocation location : LocationManager2.getInstance().getLocations()) {
            names.add(location.getName());
        }
        // Austin keeps its local name despite the rename on the server, Oklahoma City is dropped
        // and Norman is added after it.
        assertEquals(List.of("Austin, TX", "Norman, OK"), names);
    }

    @Test
    public void aFixMovesTheCurrentRowNamedByReverseGeocodingAndTheDeviceTile() {
        // The user allowed tracking in the welcome.
        PrefsHelper.setBackgroundTracking(true);
        // A fix at 35.22, -97.44 is reverse geocoded to Norman.
        phone.locate(35.22, -97.44);

        await(() -> phone.shows("\"Norman, OK\""));
        // The current-location indicator sits on Norman's row.
        assertEquals(View.VISIBLE, ((View) phone.find("\"Norman, OK\"").getParent().getParent())
                .findViewById(R.id.currentLocationIndicator).getVisibility());
        // The server's device tile becomes the encoding of the fix.
        await(() -> LocationCodec.encode(35.22, -97.44).equals(device().fields.get("tileName").getAsString()));

        // Without background tracking the app stops tracking when it is left and takes the phone's
        // last fix when it comes back. The phone moves to Miami meanwhile: Miami's weather redraws
        // the row before reverse geocoding names the place.
        PrefsHelper.setBackgroundTracking(false);
        // The latch holds back the stub geocoder's reply, so the row's weather can be seen to
        // change before its name does.
        CountDownLatch geocoded = new CountDownLatch(1);
        GeoNamesService geoNames = new GeoNamesService();
        // Swaps in a handler that blocks until the latch opens and then answers as the normal stub
        // does.
        StubServer.register("ws.geonames.net", "/findNearbyPostalCodesJSON", exchange -> {
            try {
                geocoded.await();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interrupt visible to the server thread
                // after the wait ends.
                Thread.currentThread().interrupt();
            }
            geoNames.handle(exchange);
        });
        try {
            phone.home();
            phone.locate(25.78, -80.20);
            phone.open(null);
            phone.tap("buttonGetStarted");
            // The row is still named Norman, OK at this point, because the geocoder's reply is
            // being held.
            View row = (View) phone.find("\"Norman, OK\"").getParent().getParent();
            // Thunderstorms in the row is taken as the sign that Miami's weather has arrived while
            // the name is still held.
            await(() -> ((TextView) row.findViewById(R.id.locationDesc)).getText().toString().equals("Thunderstorms"));
            // Releasing the latch lets reverse geocoding finish and rename the row.
            geocoded.countDown();
            await(() -> ((TextView) row.findViewById(R.id.locationName)).getText().toString().equals("Miami, FL"));
        } finally {
            // The countdown is repeated here so the handler is released if the test failed before
            // reaching it; counting down a latch already at zero does nothing.
            geocoded.countDown();
            // Puts the plain geocoder handler back for later tests.
            StubServer.register("ws.geonames.net", "/findNearbyPostalCodesJSON", geoNames);
        }
    }
}

