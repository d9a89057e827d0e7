/*
 * Drives the app through a Phone to test the video button on a location's forecast. The button
 * appears only after the push server has said which media stations serve the location's ZIP. The
 * first test follows a station's web page and its links, then a station's clips, play, social
 * links and sharing. The second test starts from a corrupt station cache file and a first station
 * request that gets a 503. The third test holds back the station reply until the Video button is
 * tapped. Tests that change the push server's handler restore PushService.PRODUCTION in a finally
 * block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.PushService;
import stubserver.StubServer;

/** Job 24: the daily forecast's video button opens the stations served for the location's ZIP and their clips. */
@RunWith(AppRunner.class)
public class MediaTest {
    private Phone phone;

    /**
     * Polls up to 100 times at 100 ms (about 10 s), then asserts, so a timeout fails the test.
     */
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.settle(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(String name) {
        return ((TextView) phone.find(name)).getText().toString();
    }

    /**
     * Robolectric hands each started activity out once; a later call returns the next one, or null
     * if there is none.
     */
    private Intent started() {
        return shadowOf(phone.app).getNextStartedActivity();
    }

    @Test
    public void videoButtonShowsTheStationsAndClipsForTheZipAndHandsThemOn() {
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        add("73102", "Oklahoma City, OK");

        // The first visit asks the push server which stations serve 73102; the next one offers them.
        phone.tap("\"Oklahoma City, OK\"");
        // Leaves time for the station request to answer before leaving the screen.
        phone.settle(Duration.ofMillis(1000));
        phone.back();
        phone.tap("\"Oklahoma City, OK\"");
        phone.tap("\"Video\"");
        assertEquals("Media for Oklahoma City, OK", text("titleTextView"));
        assertTrue(phone.shows("\"1001\""));
        WebView web = (WebView) phone.find("webView");
        // The web station's page is loaded into the media screen's web view.
        assertEquals("http://media.feeds.example/web/1003.html", shadowOf(web).getLastLoadedUrl());
        // A link in the web station's page opens in the page, and a video link in a player.
        WebViewClient links = shadowOf(web).getWebViewClient();
        // Loaded by the client, not a second time by the web view.
        assertTrue(links.shouldOverrideUrlLoading(web, "http://media.feeds.example/web/1002.html"));
        assertEquals("http://media.feeds.example/web/1002.html", shadowOf(web).getLastLoadedUrl());
        // Following a web link in the page starts no activity.
        assertNull(started());
        links.shouldOverrideUrlLoading(web, "http://media.feeds.example/video/latest.mp4");
        // A video link leaves the page unchanged and starts an activity for the mp4 type.
        assertEquals("http://media.feeds.example/web/1002.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("video/mp4", started().getType());

        phone.tap("\"1001\"");
        // The station's clips arrive after a fetch, so the test waits for the first clip title.
        await(() -> phone.shows("\"Radar loop\""));
        assertEquals("Channel 4 Media for Oklahoma City, OK", text("titleTextView"));
        assertTrue(phone.shows("\"Morning forecast\"") && phone.shows("\"Weekend outlook\""));

        phone.tap("playButton");
        Intent play = started();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // Any single-digit clip file of station 1001 is accepted.
        assertTrue(play.getDataString().matches("http://media\\.feeds\\.example/video/1001/\\d\\.mp4"));

        phone.tap("\"Twitter\"");
        assertEquals("http://mobile.twitter.com/channel4weather", started().getDataString());
        phone.tap("\"Facebook\"");
        assertEquals("http://m.facebook.com/channel4weather", started().getDataString());
        phone.tap("\"Share\"");
        Intent share = started();
        // Sharing goes through a chooser rather than a fixed app.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(phone.app).getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        // The last analytics hit must carry "Share" as its event action (&ea).
        assertEquals("Share", hit.get("&ea"));
    }

    /** Saves the place found for the ZIP, as a user does. */
    private void add(String zip, String name) {
        phone.tap("\"Add location\"");
        phone.type("locationSearchAddress", zip);
        // Submits the search; the matching place appears only after the lookup answers.
        phone.enter("locationSearchAddress");
        await(() -> phone.shows("\"" + name + "\""));
        phone.tap("\"" + name + "\"");
        phone.tap("locationSaveButton");
        // The place shows and the save button is gone, which means the app is back on the location
        // list.
        await(() -> phone.shows("\"" + name + "\"") && !phone.shows("locationSaveButton"));
    }

    @Test
    public void anUnreadableStationCacheAndAFailedStationFetchStillLeadToTheStations() throws Exception {
        // What an interrupted write leaves of the station cache, read when the process starts.
        File cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "MediaStations");
        cacheDir.mkdirs();
        // Truncated JSON: the value of the 73069 entry breaks off mid-string.
        Files.write(new File(cacheDir, "MediaStations.json").toPath(), "{\"73069\": \"{\\\"med".getBytes(StandardCharsets.UTF_8));
        Field instance = MediaStationCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the cache singleton so the next use builds a new one from the broken file.
        instance.set(null, null);

        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        add("73069", "Norman, OK");

        // The push server fails the first request for Norman's stations; a later visit asks again.
        AtomicInteger asked = new AtomicInteger();
        StubServer.register("mobile.api.pushservice.example", "/v1/", exchange -> {
            // Because of &&, asked only counts requests for region 73069; only the first of those
            // gets the 503.
            if (String.valueOf(exchange.getRequestURI().getQuery()).contains("region=73069") && asked.getAndIncrement() == 0) {
                StubServer.reply(exchange, 503, "text/plain", "unavailable");
            } else {
                PushService.PRODUCTION.handle(exchange);
            }
        });
        try {
            phone.tap("\"Norman, OK\"");
            // Waits for the failed request and then gives the app time to handle it before
            // leaving.
            await(() -> asked.get() > 0);
            phone.settle(Duration.ofMillis(500));
            phone.back();
            phone.tap("\"Norman, OK\"");
            // The revisit must ask again; a cached failure would leave asked at 1.
            await(() -> asked.get() > 1);
            phone.settle(Duration.ofMillis(1000));
            phone.back();
        } finally {
            // Puts the normal handler back even if an assertion failed, so later requests get real
            // answers.
            StubServer.register("mobile.api.pushservice.example", "/v1/", PushService.PRODUCTION);
        }
        phone.tap("\"Norman, OK\"");
        phone.tap("\"Video\"");
        assertEquals("Media for Norman, OK", text("titleTextView"));
        // Despite the broken cache and the failed first fetch, station 1001 is offered.
        assertTrue(phone.shows("\"1001\""));
    }

    @Test
    public void videoTappedBeforeTheLocationsStationsAreToldDoesNothingUntilTheyAre() throws Exception {
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        add("73069", "Norman, OK");
        phone.tap("\"Norman, OK\"");
        phone.settle(Duration.ofMillis(1000));
        phone.back();
        phone.tap("\"Norman, OK\"");
        // Norman's stations are known by now, so its Video button shows.
        assertTrue(phone.shows("\"Video\""));
        phone.back();

        // The push server is slow to tell Austin's stations; the button shown for Norman stays.
        CountDownLatch told = new CountDownLatch(1);
        StubServer.register("mobile.api.pushservice.example", "/v1/", exchange -> {
            // Holds back every request whose path ends in /media until the latch is released.
            if (exchange.getRequestURI().getPath().endsWith("/media")) {
                try {
                    told.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and then serves the request anyway.
                    Thread.currentThread().interrupt();
                }
            }
            PushService.PRODUCTION.handle(exchange);
        });
        try {
            add("78701", "Austin, TX");
            phone.tap("\"Austin, TX\"");
            phone.tap("\"Video\"");
            // Austin's stations are not known yet, so the tap must not open Austin's media screen.
            assertFalse(phone.shows("\"Media for Austin, TX\""));
            told.countDown();
            // After the latch is released, a second has passed for the reply to arrive; the next
            // tap opens Austin's screen.
            phone.settle(Duration.ofMillis(1000));
            phone.tap("\"Video\"");
            assertEquals("Media for Austin, TX", text("titleTextView"));
        } finally {
            // Releases the latch again in case an assertion failed first, so the blocked request
            // can finish.
            told.countDown();
            StubServer.register("mobile.api.pushservice.example", "/v1/", PushService.PRODUCTION);
            // Iterates over a copy, since removeLocation changes the list being walked.
            for (WDTLocation location : new ArrayList<>(LocationManager2.getInstance().getLocations())) {
                LocationManager2.getInstance().removeLocation(location, null);
            }
            // Removal completes asynchronously, so the test waits for an empty list before going
            // home.
            await(() -> LocationManager2.getInstance().getLocations().isEmpty());
            phone.home();
        }
    }
}
