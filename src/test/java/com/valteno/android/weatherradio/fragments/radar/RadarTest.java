/*
 * Tests that drive the app through a stubbed phone and a stub tile server, and that call libMWR's
 * storm-report and lightning cache directly. Each UI test opens the full-screen radar, acts by
 * tapping views, then polls with await until the state it expects appears. That state can be tile
 * URLs recorded in TileService.SERVED, map markers, ground overlays or the loop's progress bar.
 * The fields phone, bought and zone are shared between a test and leave(), which restores the time
 * zone, ends a purchase and sends the phone home after every test.
 */
package com.valteno.android.weatherradio.fragments.radar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.valteno.android.common.feeds.datamodel.weather.WDTStormReport;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.maps.lightning.WDTLightningStrike;
import com.valteno.android.common.maps.lightning.WDTLightningStrikeData;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRNativeLib;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.TileService;
import unnamed.LightningPurchase;
import unnamed.PrefsHelper;

/**
 * Jobs 10 to 13: the full-screen radar, its loop, storm reports and paid lightning strikes; and
 * the rules of libMWR's cache that storm reports and strikes go through (here, as the library
 * loads once per process: in this class's sandbox).
 */
@RunWith(AppRunner.class)
public class RadarTest {
    /**
     * Set only by openRadar, so it stays null in the libMwr tests that never open the radar;
     * leave() checks for that.
     */
    private Phone phone;

    /** A returning user who bought nothing: get started hides the expired welcome. */
    @Before
    public void returningUser() {
        PrefsHelper.setLastTutorialVersion(1);
    }

    /** Taps the radar above the location list: it fills the screen and shows its latest frame. */
    private void openRadar() {
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        phone.tap("fillerView");
        // The time pattern accepts one or more spaces after "Radar", so a padded title such as
        // "Radar  3:07 PM" still matches.
        await(() -> title().matches("Radar +\\d+:\\d\\d [AP]M"));
    }

    /**
     * Polls up to 150 times, letting the phone run 100 ms between checks, about 15 s of phone time
     * in all; the final assert checks once more, so a condition met on the last settle still
     * passes.
     */
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            phone.settle(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String title() {
        return ((TextView) phone.find("titleTextView")).getText().toString();
    }

    private GoogleMap map() {
        // Looked up from the current activity each call, so after a recreate it returns the new
        // screen's map, not the old one.
        return ((MWRRadarFragment) phone.activity().getFragmentManager().findFragmentById(R.id.radarFragment)).getMap();
    }

    private List<Marker> markers(String title) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map().getMarkers()) {
            // A null title selects markers that have no title, which is how the lightning test
            // picks out strike markers.
            if (title == null ? marker.getTitle() == null : title.equals(marker.getTitle())) {
                found.add(marker);
            }
        }
        return found;
    }

    /** The first tile served after the first `since` ones whose URL has the part. */
    private static String servedTile(int since, String part) {
        // The list is locked while its subList view is walked; since must not exceed the list's
        // size, or subList throws.
        synchronized (TileService.SERVED) {
            for (String tile : TileService.SERVED.subList(since, TileService.SERVED.size())) {
                if (tile.contains(part)) {
                    return tile;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedOverlayShowsItsTilesLegendAndTimeInTheTitle() throws Exception {
        // The title gives the frame's time on the phone's clock, as its share text does.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        openRadar();
        // Counting tiles served so far lets servedTile ignore requests made before the overlay was
        // picked.
        int served = TileService.SERVED.size();
        phone.tap("\"Weather overlays\"");
        phone.tap("\"Temperature\"");

        String layers = "LAYERS=surfacetemp,lowaltradarcontours&TIMES=";
        await(() -> servedTile(served, layers) != null);
        // The group takes the text between "TIMES=" and the first comma, so for a URL ending
        // "TIMES=a,b" it captures a, the first listed time.
        Matcher time = Pattern.compile("TIMES=([^,]+),").matcher(servedTile(served, layers));
        assertTrue(time.find());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The URL's time is read as UTC and printed in the default zone set above, giving the hour
        // and minute the title should show.
        String shown = new SimpleDateFormat("h:mm a", Locale.US).format(utc.parse(time.group(1)));
        // Runs of spaces in the title are collapsed to one before comparing, since the title may
        // pad the time.
        assertEquals("Radar " + shown, title().replaceAll(" +", " "));
        assertTrue(phone.find("overlayLegend").isShown());
        // shadowOf reports the resource id the legend drawable was built from, which shows the
        // surface-temperature legend was chosen.
        assertEquals(R.drawable.legend_surfacetemp_colors,
                shadowOf(((ImageView) phone.find("overlayLegend_colors")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thePickedOverlayStaysWhenTheListIsShownAgain() {
        openRadar();
        int picked = TileService.SERVED.size();
        phone.tap("\"Weather overlays\"");
        phone.tap("\"Temperature\"");
        await(() -> servedTile(picked, "LAYERS=surfacetemp") != null);
        phone.settle(Duration.ofMillis(1000));

        // Back to the list: the radar under it reloads the picked overlay.
        int served = TileService.SERVED.size();
        phone.back();
        assertTrue(phone.shows("fillerView"));
        await(() -> servedTile(served, "LAYERS=surfacetemp") != null);
    }

    /** A screen rebuilt (as a changed system setting does it) leaves the old radar following no location. */
    @Test
    public void aRebuiltScreensOldRadarNoLongerFollowsTheLocations() {
        openRadar();
        // The old map is kept so that, after the rebuild, its markers can be checked against the
        // new map's.
        GoogleMap old = map();
        phone.activity().recreate();
        phone.settle(Duration.ofMillis(1000));

        LocationManager2 locations = LocationManager2.getInstance();
        // The location list is a shared singleton, so the finally block below removes every
        // location, not only Austin, and waits until the list is empty.
        locations.addLocation(new WDTLocation("Austin, TX", 30.26715, -97.74306), null);
        try {
            await(() -> !markers("Austin, TX").isEmpty());
            for (Marker marker : old.getMarkers()) {
                assertNotEquals("Austin, TX", marker.getTitle());
            }
        } finally {
            for (WDTLocation location : new ArrayList<>(locations.getLocations())) {
                locations.removeLocation(location, null);
            }
            await(() -> locations.getLocations().isEmpty());
        }
    }

    @Test
    public void loopPlaysSixFramesWithProgressUntilStopped() {
        openRadar();
        phone.tap("\"Play radar loop\"");

        // One ground overlay per loop frame.
        await(() -> map().getGroundOverlays().size() == 6);
        ProgressBar progress = (ProgressBar) phone.activity().findViewById(R.id.animationProgress);
        assertEquals(6, progress.getMax());
        // The loop has loaded when the bar reaches its maximum of 6 and is hidden.
        await(() -> progress.getProgress() == 6 && progress.getVisibility() == View.INVISIBLE);
        int first = shownFrame();
        phone.settle(Duration.ofMillis(500));
        // A different visible frame after 500 ms shows the loop is advancing.
        assertNotEquals(first, shownFrame());

        phone.tap("\"Play radar loop\"");
        // Checked without await: the second tap must remove every frame at once.
        assertEquals(0, map().getGroundOverlays().size());
    }

    /** The index of the one loop frame shown. */
    private int shownFrame() {
        List<GroundOverlay> frames = map().getGroundOverlays();
        int shown = -1;
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).isVisible()) {
                // Fails if more than one frame is visible; returns -1 when none is.
                assertEquals(-1, shown);
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void stormReportsSwitchShowsTheReportsInTheView() {
        openRadar();
        phone.tap("\"Map settings\"");
        phone.tap("stormReportsSwitch");

        await(() -> !markers("HAIL").isEmpty());
        LatLngBounds view = map().getProjection().getVisibleRegion().latLngBounds;
        // Every marker on the map is checked, not only the hail ones, so no report outside the
        // visible bounds may be drawn.
        for (Marker marker : map().getMarkers()) {
            assertTrue(view.contains(marker.getPosition()));
        }
    }

    /**
     * Set right after buying, so leave() ends the purchase even if a later assert fails.
     */
    private boolean bought;
    /**
     * Captured when JUnit builds the instance for each test, before a test changes the default
     * zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** The user leaves the app; a later run starts unpaid, in the phone's first time zone. */
    @After
    public void leave() {
        TimeZone.setDefault(zone);
        if (bought) {
            LightningPurchase.lapse(phone);
        }
        if (phone != null) {
            phone.home();
        }
    }

    @Test
    public void boughtLightningShowsStrikesThatFade() throws Exception {
        openRadar();
        LightningPurchase.buy(phone);
        bought = true;
        phone.tap("\"Map settings\"");
        phone.tap("lightningSwitch");

        // The strikes of stubs/data/lightning_strikes.csv, from 30 s to 28 min old, fade over 30 min.
        await(() -> markers(null).size() > 1);
        // Starting at the opposite extremes makes the first strike set both values.
        float newest = 0;
        float oldest = 1;
        for (Marker strike : markers(null)) {
            newest = Math.max(newest, strike.getAlpha());
            oldest = Math.min(oldest, strike.getAlpha());
        }
        assertTrue(newest > 0.9f && newest < 1);
        assertTrue(oldest > 0 && oldest < 0.5f);
    }

    private static WDTStormReport report(int id, double latitude, double longitude) {
        WDTStormReport report = new WDTStormReport();
        report.setIdentifier(id);
        report.setLocation(new LatLng(latitude, longitude));
        return report;
    }

    private static List<Integer> reportsIn(double minLat, double maxLat, double minLon, double maxLon, float zoom, int cap) {
        List<Integer> ids = new ArrayList<>();
        // The native int array is copied into a List so assertEquals can compare it with List.of.
        for (int id : MWRNativeLib.getReportMarkersForBounds(minLat, maxLat, minLon, maxLon, zoom, cap).getReportIds()) {
            ids.add(id);
        }
        return ids;
    }

    /** Places in the South Pacific, away from what the app's own reports and strikes cover. */
    @Test
    public void libMwrReportsWithinBoundsOnePerClusterCellUpToTheCap() {
        // The cache lives as long as the loaded library, so it is purged to drop whatever earlier
        // tests or the app wrote.
        MWRNativeLib.lightningCachePurge();
        MWRNativeLib.lightningCacheWriteReports(new ArrayList<>(List.of(report(1, -35, 175), report(2, -35.001, 175.001),
                report(3, -36, -175), report(4, -20, 175), report(1, -35.5, 176))));

        // Bounds crossing the 180th meridian; report 1 moved and stays one report.
        assertEquals(List.of(1, 2, 3), reportsIn(-40, -30, 170, -170, 12, 10));
        // Zoomed out, 1 and 2 share a cluster cell; the cap holds.
        assertEquals(List.of(1, 3), reportsIn(-40, -30, 170, -170, 3, 10));
        // With a cap of 1 only the first report, 1, is returned.
        assertEquals(List.of(1), reportsIn(-40, -30, 170, -170, 12, 1));
        // Longitudes 170 to 174 leave out every report, as all lie at 175, 175.001, 176 or -175.
        assertEquals(List.of(), reportsIn(-40, -30, 170, 174, 12, 10));
    }

    @Test
    public void libMwrStrikesFromTheStartTimeNewestFirstUpToTheCap() {
        // Ten days ahead: 10 × 24 × 3600 × 1000 = 864,000,000 ms; the L suffix makes the product
        // long.
        long later = System.currentTimeMillis() + 10 * 24 * 3600 * 1000L;
        MWRNativeLib.lightningCachePurge();
        MWRNativeLib.lightningCacheWriteStrikes(Set.of(new WDTLightningStrike(-35, 175, later),
                new WDTLightningStrike(-35.001, 175.001, later + 2000), new WDTLightningStrike(-36, -175, later + 1000),
                new WDTLightningStrike(-20, 175, later + 3000), new WDTLightningStrike(-37, 178, later - 1000)));

        WDTLightningStrikeData strikes = MWRNativeLib.getLightningMarkersForBounds(-40, -30, 170, -170, 12, later, 10);
        // From start time later, the strike at later - 1000 is left out and the one at latitude
        // -20 is out of bounds; the other three come newest first.
        assertArrayEquals(new double[]{later + 2000, later + 1000, later}, strikes.getTimes(), 0);
        // The longitudes follow the same newest-first order as the times.
        assertArrayEquals(new double[]{175.001, -175, 175}, strikes.getLongitudes(), 0);
        // Zoomed out, the newest strike of a cluster cell stands for it; the cap holds.
        assertArrayEquals(new double[]{later + 2000, later + 1000},
                MWRNativeLib.getLightningMarkersForBounds(-40, -30, 170, -170, 3, later, 10).getTimes(), 0);
        // getCount reports how many strikes came back, here held to the cap of 1.
        assertEquals(1, MWRNativeLib.getLightningMarkersForBounds(-40, -30, 170, -170, 12, later, 1).getCount());
        // A strike written again is kept once.
        MWRNativeLib.lightningCacheWriteStrikes(Set.of(new WDTLightningStrike(-36, -175, later + 1000)));
        // Starting at later - 1000 takes in four strikes: later - 1000, later, later + 1000 and
        // later + 2000, so the rewritten one is counted once.
        assertEquals(4, MWRNativeLib.getLightningMarkersForBounds(-40, -30, 170, -170, 12, later - 1000, 10).getCount());
    }
}
