package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.PushService;
import stubserver.StubServer;

/** Job 24: the daily forecast's video button opens the stations served for the location's ZIP and their clips. */
@RunWith(AppRunner.class)
public class MediaTest {
    private Phone phone;

    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.settle(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(String name) {
        return ((TextView) phone.find(name)).getText().toString();
    }

    private Intent started() {
        return shadowOf(phone.app).getNextStartedActivity();
    }

    @Test
    public void videoButtonShowsTheStationsAndClipsForTheZipAndHandsThemOn() {
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        phone.tap("\"Add location\"");
        phone.type("locationSearchAddress", "73102");
        phone.enter("locationSearchAddress");
        await(() -> phone.shows("\"Oklahoma City, OK\""));
        phone.tap("\"Oklahoma City, OK\"");
        phone.tap("locationSaveButton");
        await(() -> phone.shows("\"Oklahoma City, OK\"") && !phone.shows("locationSaveButton"));

        // The first visit asks the push server which stations serve 73102; the next one offers them.
        phone.tap("\"Oklahoma City, OK\"");
        phone.settle(Duration.ofMillis(1000));
        phone.back();
        phone.tap("\"Oklahoma City, OK\"");
        phone.tap("\"Video\"");
        assertEquals("Media for Oklahoma City, OK", text("titleTextView"));
        assertTrue(phone.shows("\"1001\""));
        WebView web = (WebView) phone.find("webView");
        assertEquals("http://media.feeds.example/web/1003.html", shadowOf(web).getLastLoadedUrl());

        phone.tap("\"1001\"");
        await(() -> phone.shows("\"Radar loop\""));
        assertEquals("Channel 4 Media for Oklahoma City, OK", text("titleTextView"));
        assertTrue(phone.shows("\"Morning forecast\"") && phone.shows("\"Weekend outlook\""));

        phone.tap("playButton");
        Intent play = started();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertTrue(play.getDataString().matches("http://media\\.feeds\\.example/video/1001/\\d\\.mp4"));

        phone.tap("\"Twitter\"");
        assertEquals("http://mobile.twitter.com/channel4weather", started().getDataString());
        phone.tap("\"Facebook\"");
        assertEquals("http://m.facebook.com/channel4weather", started().getDataString());
        phone.tap("\"Share\"");
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(phone.app).getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("Share", hit.get("&ea"));
    }

    /** Saves the place found for the ZIP, as a user does. */
    private void add(String zip, String name) {
        phone.tap("\"Add location\"");
        phone.type("locationSearchAddress", zip);
        phone.enter("locationSearchAddress");
        await(() -> phone.shows("\"" + name + "\""));
        phone.tap("\"" + name + "\"");
        phone.tap("locationSaveButton");
        await(() -> phone.shows("\"" + name + "\"") && !phone.shows("locationSaveButton"));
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
        assertTrue(phone.shows("\"Video\""));
        phone.back();

        // The push server is slow to tell Austin's stations; the button shown for Norman stays.
        CountDownLatch told = new CountDownLatch(1);
        String media = "/v1/apps/" + phone.app.getPackageName() + "/media";
        StubServer.register("mobile.api.pushservice.example", media, exchange -> {
            try {
                told.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            PushService.PRODUCTION.handle(exchange);
        });
        try {
            add("78701", "Austin, TX");
            phone.tap("\"Austin, TX\"");
            phone.tap("\"Video\"");
            assertFalse(phone.shows("\"Media for Austin, TX\""));
            told.countDown();
            phone.settle(Duration.ofMillis(1000));
            phone.tap("\"Video\"");
            assertEquals("Media for Austin, TX", text("titleTextView"));
        } finally {
            told.countDown();
            StubServer.register("mobile.api.pushservice.example", media, PushService.PRODUCTION);
            for (WDTLocation location : new ArrayList<>(LocationManager2.getInstance().getLocations())) {
                LocationManager2.getInstance().removeLocation(location, null);
            }
            await(() -> LocationManager2.getInstance().getLocations().isEmpty());
            phone.home();
        }
    }
}
