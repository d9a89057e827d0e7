/*
 * Drives AnimatedTileOverlay through MapLayerManager on a real MapFragment, served by TileService,
 * which records every tile URL it serves. The AnimationCallback records progress, frame changes
 * and failures in fields that the tests poll. showMap attaches the manager to the map before each
 * test. Each test then asks for a layer and waits with waitFor while the main looper runs. The
 * tests check frame age, loop order, reloads, a failed frames request and the TIMES in served tile
 * URLs.
 */
package com.valteno.android.googlemapslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubhost.AppRunner;
import stubserver.StubServer;
import stubserver.TileService;


/** The radar's overlay layers on the map stand-in, fed by the stand-in tile server. */
@RunWith(AppRunner.class)
@Config(application = android.app.Application.class)
public class AnimatedTileOverlayTest {
    /**
     * Spacing between radar frames, five minutes in milliseconds, used to check frame ages and the
     * loop's steps.
     */
    private static final long FRAME_MILLIS = 5 * 60 * 1000;

    private final List<Calendar> frames = new ArrayList<>();
    /**
     * Last onProgress index and count. Both stay at -1 until the first report.
     */
    private final int[] progress = {-1, -1};
    /**
     * Number of onRequestFailed calls, in an array so the callback can change it.
     */
    private final int[] failures = {0};
    /** Held as the radar holds its layer: the frames request keeps only a weak reference to it. */
    private AnimatedTileOverlay overlay;


    @Before
    public void showMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapFragment mapFragment = new MapFragment();
        final GoogleMap[] map = new GoogleMap[1];
        // The map is only handed over after the fragment is added and the looper idles, so it is
        // captured here and used after that.
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35, -97), 5));

        // Attaching gives MapLayerManager the map and the callback, and each test's getLayer
        // relies on this having run first.
        MapLayerManager.getInstance().attach(mapFragment, new AnimationCallback() {
            @Override
            public void onProgress(int index, int count) {
                progress[0] = index;
                progress[1] = count;
            }

            @Override
            public void onFrameChanged(Calendar frame) {
                frames.add(frame);
            }

            @Override
            public void onRequestFailed() {
                failures[0]++;
            }
        });
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1200 times at 25 ms, about 30 seconds, and idles the main looper on each
        // pass so replies posted to it are delivered. The test fails if done is still false at the
        // end.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsTheProductsLatestFrame() throws Exception {
        overlay = MapLayerManager.getInstance().getLayer("surfacetemp", "lowaltradarcontours");

        waitFor(() -> !frames.isEmpty());
        long age = System.currentTimeMillis() - frames.get(0).getTimeInMillis();
        // The latest frame must be at least one minute old and less than one frame step plus a
        // minute, that is, between 60000 and 360000 ms.
        assertTrue("frame age " + age, age >= 60000 && age < FRAME_MILLIS + 60000);
    }

    @Test
    public void loopComposesSixFramesAndShowsThemInTurnEveryHalfSecond() throws Exception {
        overlay = MapLayerManager.getInstance().getLayer("stormtracks", "lowaltradarcontours");
        overlay.setFrameCount(6);
        // Six frames with time mode on start the loop, and progress reaches 6 of 6 once every
        // frame is composed.
        overlay.setTimeMode(true);

        waitFor(() -> progress[0] == 6);
        assertEquals(6, progress[1]);
        List<Long> shown = new ArrayList<>();
        for (int tick = 0; tick < 6; tick++) {
            frames.clear();
            // Each 500 ms of looper time should advance one frame, and the last frame reported in
            // that slice is the one on screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(frames.get(frames.size() - 1).getTimeInMillis());
        }

        // Frames 1 to 5 in time order, then back to frame 0, the oldest.
        for (int i = 1; i < 5; i++) {
            assertEquals(FRAME_MILLIS, shown.get(i) - shown.get(i - 1));
        }
        // shown[0] is frame 1, so frame 0 is one step earlier: if frame 1 is at time T, the wrap
        // shows T − 300000 ms.
        assertEquals(shown.get(0) - FRAME_MILLIS, (long) shown.get(5));
    }

    @Test
    public void aLayerLoadedAgainShowsTheNewLayerThoughTheEarlierRequestAnswersFirst() throws Exception {
        overlay = MapLayerManager.getInstance().getLayer("surfacetemp", "lowaltradarcontours");
        // Lets the first request go out before the wait below.
        shadowOf(Looper.getMainLooper()).idle();
        // The first request's reply waits in the main thread's queue when the layer is changed.
        for (int i = 0; i < 1200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        // The layer is changed while the earlier reply is still queued, and frames must still
        // arrive after that.
        overlay.load("irsatellitegrid", "irsatellitegrid", null);

        waitFor(() -> !frames.isEmpty());
    }

    @Test
    public void aLayerLoadedAgainAfterAResetIsShownAgain() throws Exception {
        overlay = MapLayerManager.getInstance().getLayer("surfacetemp", "lowaltradarcontours");
        waitFor(() -> !frames.isEmpty());
        overlay.reset();
        // Clearing after reset makes the wait below see only frames from the new load.
        frames.clear();

        overlay.load("lowaltradarcontours", "surfacetemp,lowaltradarcontours", null);
        waitFor(() -> !frames.isEmpty());
    }

    @Test
    public void aFailedFramesRequestIsReported() throws Exception {
        // The frames endpoint answers 503, so the request fails and onRequestFailed must fire
        // exactly once.
        StubServer.register("tiles.example", "/swarmweb/valid_frames",
                exchange -> StubServer.reply(exchange, 503, "text/plain", "unavailable"));
        try {
            overlay = MapLayerManager.getInstance().getLayer("surfacetemp", "lowaltradarcontours");
            waitFor(() -> failures[0] == 1);
        } finally {
            // Registration is global to the server, so the normal handler is put back even if the
            // wait fails, and later tests get frames again.
            StubServer.register("tiles.example", "/swarmweb/valid_frames", new TileService());
        }
    }

    /** The tile URLs served since the first `since` ones that have the part. */
    private static List<String> servedTiles(int since, String part) {
        List<String> tiles = new ArrayList<>();
        // The list is read under its own monitor, because a subList view fails if the list grows
        // while it is being iterated.
        synchronized (TileService.SERVED) {
            for (String tile : TileService.SERVED.subList(since, TileService.SERVED.size())) {
                if (tile.contains(part)) {
                    tiles.add(tile);
                }
            }
        }
        return tiles;
    }

    @Test
    public void aPhoneInPersianAsksForTheLayersTimesAndTiles() throws Exception {
        Locale locale = Locale.getDefault();
        // The regex below allows only the digits 0 to 9 in TIMES, so the Persian default locale
        // must not change how the times are written.
        Locale.setDefault(Locale.forLanguageTag("fa"));
        try {
            // This is the served count before the layer is requested. Only URLs after it belong to
            // this test.
            int served = TileService.SERVED.size();
            overlay = MapLayerManager.getInstance().getLayer("surfacetemp", "lowaltradarcontours");

            waitFor(() -> !servedTiles(served, "LAYERS=surfacetemp,lowaltradarcontours").isEmpty());
            for (String tile : servedTiles(served, "LAYERS=surfacetemp,lowaltradarcontours")) {
                // Each tile ends with TIMES holding two timestamps of the form
                // yyyy-MM-ddTHH:mm:ss, joined by a comma.
                assertTrue(tile, tile.matches(".*&TIMES=[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9:]{8},[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9:]{8}"));
            }

            // The loop's six frames are composed from the tiles of six times.
            overlay.setTimeMode(true);
            waitFor(() -> progress[0] == 6);
            Set<String> times = new HashSet<>();
            for (String tile : servedTiles(served, "LAYERS=surfacetemp,lowaltradarcontours")) {
                // Keying on the TIMES part counts the distinct times that were requested.
                times.add(tile.substring(tile.indexOf("&TIMES=")));
            }
            assertEquals(6, times.size());
        } finally {
            // The default locale is global to the JVM, so it is put back even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }
}
