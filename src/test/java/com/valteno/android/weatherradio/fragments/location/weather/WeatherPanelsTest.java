/*
 * Walks a returning user through the main screen's weather panels with places saved by the UI
 * search: the location list and its row colours, the daily and hourly forecasts, alert badges and
 * the lists and details they open, lightning after a purchase, reading aloud and sharing. launch
 * waits for the push device to have a token. leave removes every location, lapses any lightning
 * purchase and goes home, since the tests share one process. Helpers find rows by the name text of
 * views tagged with a LocationRowView, locations by name in LocationManager2, and panels by
 * fragment id. Most expected texts are built from a location's own feeds, so the checks follow the
 * stub data rather than fixed numbers.
 */
package com.valteno.android.weatherradio.fragments.location.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.strike.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.PushService;
import stubserver.StubServer;
import unnamed.CipherUtils;
import unnamed.ColorGradient;
import unnamed.DailyForecast;
import unnamed.LightningFeed;
import unnamed.LightningPurchase;
import unnamed.LocationRowView;
import unnamed.PrefsHelper;
import unnamed.SubscriptionManager;
import unnamed.WeatherForecastFeed;

/**
 * Jobs 3-6, 14 and 15 on the main screen, with places a returning user saves by search: the
 * location list, the daily and hourly forecasts, the alerts of a location, read aloud and share.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherPanelsTest {
    private Phone phone;

    /**
     * A returning user who bought nothing, past the expired welcome, on the main screen with the
     * push device registered (its alert types are cleared once a bought lightning lapses and the
     * app locks again).
     */
    @Before
    public void launch() {
        // Stops any tracking an earlier test's app left running, since LocationManager2 holds it
        // statically.
        LocationManager2.stopTracking();
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        // A fixed second for push setup comes before the polled wait.
        phone.settle(Duration.ofSeconds(1));
        await(() -> device() != null && device().fields.has("token"));
    }

    /** Leaves no saved location behind, here and on the server, nor lightning bought; then the user leaves the app. */
    @After
    public void leave() {
        for (WDTLocation location : new ArrayList<>(LocationManager2.getInstance().getLocations())) {
            LocationManager2.getInstance().removeLocation(location, null);
        }
        // Both the app's list and the server's must be empty before lightning is lapsed.
        await(() -> LocationManager2.getInstance().getLocations().isEmpty() && device().locations.isEmpty());
        // Lightning is lapsed only when it is enabled, so the next test starts locked either way.
        if (SubscriptionManager.getInstance().isLightningEnabled()) {
            LightningPurchase.lapse(phone);
        }
        phone.home();
    }

    private PushService.Device device() {
        String id = PushManager2.getInstance().getDeviceId();
        return (id == null) ? null : PushService.PRODUCTION.devices().get(id);
    }

    private void await(BooleanSupplier condition) {
        // Polls for up to 100 × 100 ms = 10 s, then asserts the condition once more, failing with
        // no message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.settle(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(View view, int id) {
        // The view is cast to TextView, so the id must belong to a TextView under the given view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Saves a place as a user does: Add location, search, pick the result, Save; its row then shows its weather. */
    private void add(String search, String name) {
        phone.tap("\"Add location\"");
        phone.type("locationSearchAddress", search);
        phone.enter("locationSearchAddress");
        await(() -> phone.shows("\"" + name + "\""));
        phone.tap("\"" + name + "\"");
        phone.tap("locationSaveButton");
        // The save is done when the row exists and its progress bar is gone, which means its
        // weather has loaded.
        await(() -> phone.shows("\"" + name + "\"") && row(name) != null && row(name).findViewById(R.id.locationDataProgressBar).getVisibility() == View.GONE);
    }

    /** The list's rows in order (the add row has no location). */
    private List<View> rows() {
        ViewGroup list = phone.activity().findViewById(R.id.locationListView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children tagged with a LocationRowView count as rows, which leaves out the add
            // row; rows keep the list's child order, so index 0 is the top row.
            if (list.getChildAt(i).getTag() instanceof LocationRowView) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private View row(String name) {
        for (View row : rows()) {
            // Returns the first row whose name text matches, or null.
            if (name.equals(text(row, R.id.locationName))) {
                return row;
            }
        }
        return null;
    }

    private WDTLocation location(String name) {
        for (WDTLocation location : LocationManager2.getInstance().getLocations()) {
            // Returns the first location whose name matches, or null.
            if (location.getName().equals(name)) {
                return location;
            }
        }
        return null;
    }

    private View panel(int id) {
        // Returns the fragment's root view, so lookups stay inside that panel.
        return phone.activity().getFragmentManager().findFragmentById(id).getView();
    }

    private boolean panelShown(int id) {
        // Fragment.isVisible is true only when the fragment is added, not hidden and its view is
        // attached and visible.
        return phone.activity().getFragmentManager().findFragmentById(id).isVisible();
    }

    @Test
    public void listShowsARowPerLocationWithItsWeatherAlertsAndColour() {
        assertTrue(phone.shows("\"Add Location...\""));
        add("Austin", "Austin, TX");
        add("Miami", "Miami, FL");
        // A fix near Round Rock adds the current-location row, which goes on top and makes three
        // rows.
        phone.locate(30.50826, -97.67890);
        await(() -> rows().size() == 3 && text(rows().get(0), R.id.locationName).equals("Round Rock, TX"));

        assertFalse(phone.shows("\"Add Location...\""));
        assertEquals(View.VISIBLE, rows().get(0).findViewById(R.id.currentLocationIndicator).getVisibility());
        assertEquals("Austin, TX", text(rows().get(1), R.id.locationName));
        assertEquals("Miami, FL", text(rows().get(2), R.id.locationName));

        // Austin: its temperature from the megafeed, its top alert and a badge counting both alerts
        // (tornado warning, flash flood watch over the tile), in the warning colour.
        View austin = row("Austin, TX");
        // The temperature is rounded with Math.round; 71.6 becomes "72°".
        String temperature = Math.round(location("Austin, TX").getMegafeedSource().getCurrent().temperature.doubleValue()) + "°";
        // The description joins the temperature, the top alert and a count of the rest: two alerts
        // give "+ 1 other".
        assertEquals(temperature + " Tornado Warning + 1 other", text(austin, R.id.locationDesc));
        assertEquals("2", text(austin, R.id.alertBadgeCountTextView));
        assertEquals(View.VISIBLE, austin.findViewById(R.id.alertBadge).getVisibility());
        // The row's background is a ColorDrawable in the warning colour.
        assertEquals(austin.getResources().getColor(R.color.alertRowBgWarning2), ((ColorDrawable) austin.getBackground()).getColor());
        assertNotNull(((ImageView) austin.findViewById(R.id.locationWeatherImageView)).getDrawable());

        // Miami: no alert, so its temperature and weather stand alone, in the list's third colour.
        View miami = row("Miami, FL");
        assertEquals(View.GONE, miami.findViewById(R.id.alertBadge).getVisibility());
        assertTrue(text(miami, R.id.locationTemperature).matches("\\d+°"));
        assertEquals(location("Miami, FL").getMegafeedSource().getCurrent().weather, text(miami, R.id.locationDesc));
        // Entry 2 of ColorGradient's eight colours, matching Miami's place as the third row.
        assertEquals(Color.parseColor(ColorGradient.createColorGradient(8)[2]), ((ColorDrawable) miami.getBackground()).getColor());
    }

    @Test
    public void aTappedLocationShowsItsConditionsWithDetailsAndSevenDays() {
        add("Austin", "Austin, TX");
        // Tapping the row opens the daily panel in place of the list.
        phone.tap("\"Austin, TX\"");

        assertTrue(panelShown(R.id.dailyForecastFragment));
        assertFalse(panelShown(R.id.locationListFragment));
        View daily = panel(R.id.dailyForecastFragment);
        WeatherForecastFeed feed = location("Austin, TX").getMegafeedSource();
        assertEquals(Math.round(feed.getCurrent().temperature.doubleValue()) + "°", text(daily, R.id.currentConditionTemp));
        assertEquals(feed.getCurrent().weather, text(daily, R.id.currentConditionWxText));
        // The feed has seven days for Austin, a row each.
        assertEquals(7, feed.getDaily().size());
        // The column ids are listed in order, so column i is checked against daily forecast i.
        int[] days = {R.id.forecastRowCol0, R.id.forecastRowCol1, R.id.forecastRowCol2, R.id.forecastRowCol3,
                R.id.forecastRowCol4, R.id.forecastRowCol5, R.id.forecastRowCol6};
        for (int i = 0; i < days.length; i++) {
            DailyForecast day = feed.getDaily().get(i);
            View row = daily.findViewById(days[i]);
            assertEquals(day.getDayName(), text(row, R.id.dayOfWeek));
            // The maximum temperature is rounded the same way as the current one.
            assertEquals(Math.round(day.getMaxTempNumber().doubleValue()) + "°", text(row, R.id.maxTemp));
        }

        // Tapping the conditions shows their details in the days' place, and back.
        View details = daily.findViewById(R.id.currentCondDetailsView);
        // Tapping the summary cross-fades: after half a second the details are at alpha 1 and the
        // days at 0, within 0.01.
        phone.tap("currentCondSummaryView");
        phone.settle(Duration.ofMillis(500));
        assertEquals(1f, details.getAlpha(), 0.01f);
        assertEquals(0f, daily.findViewById(R.id.dayForecastView).getAlpha(), 0.01f);
        // Visibility is checked against a fixed string, while humidity is rounded from the feed.
        assertEquals("10 mi", text(daily, R.id.visibilityTextView));
        assertEquals(Math.round(feed.getCurrent().humidity.doubleValue()) + "%", text(daily, R.id.humidityTextView));
        phone.tap("currentCondDetailsView");
        phone.settle(Duration.ofMillis(500));
        assertEquals(0f, details.getAlpha(), 0.01f);
        assertEquals(1f, daily.findViewById(R.id.dayForecastView).getAlpha(), 0.01f);
    }

    /** The root and the views under it that are shown, in order. */
    private List<View> shownViews(View view) {
        List<View> views = new ArrayList<>();
        // A view that is not VISIBLE is skipped with its whole subtree, so a child of a GONE or
        // INVISIBLE parent never counts, whatever its own visibility; parents come before their
        // children.
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.addAll(shownViews(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return views;
    }

    /** The texts of the shown views with this id under the root, in order. */
    private List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        for (View shown : shownViews(view)) {
            // Each match is cast to TextView, so the id must belong to text views.
            if (shown.getId() == id) {
                texts.add(((TextView) shown).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void aTappedDayShowsItsHoursWithSunAndAlertEndsAndADayWithoutHoursWobbles() {
        add("Austin", "Austin, TX");
        phone.tap("\"Austin, TX\"");
        WeatherForecastFeed feed = location("Austin, TX").getMegafeedSource();

        // A day beyond the hourly forecast stays put.
        DailyForecast lastDay = feed.getDaily().get(6);
        // The seventh day has no hourly periods, so tapping it must leave the daily panel up.
        assertTrue(lastDay.getPeriods().isEmpty());
        phone.tap("\"" + lastDay.getDayName() + "\"");
        assertTrue(panelShown(R.id.dailyForecastFragment));
        assertFalse(panelShown(R.id.hourlyForecastFragment));

        // Today: both alerts are in effect, so the header names them in the warning's colour.
        phone.tap("\"" + feed.getDaily().get(0).getDayName() + "\"");
        assertTrue(panelShown(R.id.hourlyForecastFragment));
        View hourly = panel(R.id.hourlyForecastFragment);
        // The header uses alertRowBgWarning, a different colour resource from the list row's
        // alertRowBgWarning2.
        assertEquals("Tornado Warning + 1 other", text(hourly, R.id.subtitleTextView));
        assertEquals(hourly.getResources().getColor(R.color.alertRowBgWarning),
                ((ColorDrawable) hourly.findViewById(R.id.headerBarAndOtherViewBgFiller).getBackground()).getColor());
        // Back returns to the daily panel; the hourly panel's view is reused for the next day, so
        // the variable stays valid.
        phone.back();

        // Tomorrow: 24 hours from midnight, with sunrise and sunset.
        DailyForecast tomorrow = feed.getDaily().get(1);
        phone.tap("\"" + tomorrow.getDayName() + "\"");
        assertTrue(panelShown(R.id.hourlyForecastFragment));
        assertEquals(tomorrow.getDayName(), text(hourly, R.id.titleTextView));
        List<String> hours = texts(hourly, R.id.time);
        // Twenty-four entries, "12 am" through "11 pm".
        assertEquals(24, hours.size());
        assertEquals("12 am", hours.get(0));
        assertEquals("11 pm", hours.get(23));
        List<String> labels = texts(hourly, R.id.endAlertTextView);
        // The failure message lists the labels found.
        assertTrue(labels.toString(), labels.contains("Sunrise") && labels.contains("Sunset"));

        // The day the flash flood watch ends in: that hour says so (its label may give way to
        // sunrise or sunset in the same hour, its spoken text does not).
        WDTAlert watch = null;
        for (WDTAlert alert : location("Austin, TX").getAlertSource().getAlerts()) {
            // The last alert with code "ffa" is the one kept.
            if (alert.getCode().equals("ffa")) {
                watch = alert;
            }
        }
        // findDaily maps the watch's date to the forecast day it falls in.
        DailyForecast watchEnds = feed.findDaily(watch.getDate());
        phone.back();
        phone.tap("\"" + watchEnds.getDayName() + "\"");
        assertEquals(watchEnds.getDayName(), text(hourly, R.id.titleTextView));
        assertTrue(described(hourly, "Flash Flood Watch ends at "));
    }

    /** Whether a shown view under the root has a content description with the text. */
    private boolean described(View view, String text) {
        for (View shown : shownViews(view)) {
            // String.valueOf turns a missing description into "null", so views without one simply
            // do not match.
            if (String.valueOf(shown.getContentDescription()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anAlertBadgeOpensItsAlertOrTheListOfSeveral() {
        add("Oklahoma City", "Oklahoma City, OK");
        add("Austin", "Austin, TX");

        // One alert: its details, with the text from the alert-text feed.
        phone.tap("\"Severe Thunderstorm Warning in effect for Oklahoma City, OK\"");
        assertTrue(panelShown(R.id.alertDetailsFragment));
        View details = panel(R.id.alertDetailsFragment);
        assertEquals("Severe Thunderstorm Warning", text(details, R.id.titleTextView));
        // The alert text arrives from its feed afterwards, so both ends of it are awaited.
        await(() -> text(details, R.id.alertDetailsTextView).startsWith("Severe Thunderstorm Warning for Oklahoma County until ")
                && text(details, R.id.alertDetailsTextView).endsWith("60 mph wind gusts and quarter size hail was located over Oklahoma City."));

        // Several: the list, most important first; a row opens that alert.
        phone.back();
        phone.tap("\"Tornado Warning plus 1 other in effect for Austin, TX\"");
        assertTrue(panelShown(R.id.alertListFragment));
        View list = panel(R.id.alertListFragment);
        assertEquals("Alerts for Austin, TX", text(list, R.id.titleTextView));
        // The most important alert comes first: the tornado warning before the flood watch.
        assertEquals(List.of("Tornado Warning", "Flash Flood Watch"), texts(list, R.id.alertTitle));
        phone.tap("\"Flash Flood Watch\"");
        assertTrue(panelShown(R.id.alertDetailsFragment));
        // After the row tap, details still refers to the same panel view, now showing the watch.
        await(() -> text(details, R.id.alertDetailsTextView).endsWith("flash flooding of creeks, streams and low water crossings."));
    }

    @Test
    public void withLightningBoughtALocationsLightningShowsAndItsBadgeOpensTheLightningDetails() throws Exception {
        LightningPurchase.buy(phone);
        // Strikes at Norman and Oklahoma City; the last argument appears as the age below, so 5
        // reads "5 minutes ago".
        PushService.PRODUCTION.addStrike(35.22257, -97.43948, 5);
        PushService.PRODUCTION.addStrike(35.46756, -97.51643, 3);
        add("Norman", "Norman, OK");
        add("Oklahoma City", "Oklahoma City, OK");

        // Lightning alone: the row says so, and its badge opens the lightning details.
        await(() -> text(row("Norman, OK"), R.id.locationDesc).endsWith(" Lightning"));
        // Lightning alone counts as one alert on the badge.
        assertEquals("1", text(row("Norman, OK"), R.id.alertBadgeCountTextView));
        phone.tap("\"Lightning in effect for Norman, OK\"");
        assertTrue(panelShown(R.id.lightningDetailsFragment));
        View lightning = panel(R.id.lightningDetailsFragment);
        assertEquals("Norman, OK", text(lightning, R.id.titleTextView));
        await(() -> text(lightning, R.id.lightningDetailsTextView).equals("Lightning detected: 5 minutes ago"));

        // Lightning and an alert: the list, lightning first; its row opens the details too.
        phone.back();
        await(() -> text(row("Oklahoma City, OK"), R.id.locationDesc).endsWith(" Lightning + 1 other"));
        phone.tap("\"Lightning plus 1 other in effect for Oklahoma City, OK\"");
        assertTrue(panelShown(R.id.alertListFragment));
        View list = panel(R.id.alertListFragment);
        // Lightning is listed before the warning.
        assertEquals(List.of("Lightning Detected", "Severe Thunderstorm Warning"), texts(list, R.id.alertTitle));
        phone.tap("\"Lightning Detected\"");
        assertTrue(panelShown(R.id.lightningDetailsFragment));
        await(() -> text(lightning, R.id.lightningDetailsTextView).equals("Lightning detected: 3 minutes ago"));
    }

    /** A screen rebuilt while a lightning panel shows (as a changed system setting does it) leaves the old panel's timer stopped. */
    @Test
    public void aShownLightningPanelStopsUpdatingWhenTheScreenIsRebuilt() throws Exception {
        LightningPurchase.buy(phone);
        PushService.PRODUCTION.addStrike(35.46756, -97.51643, 3);
        add("Oklahoma City", "Oklahoma City, OK");
        await(() -> text(row("Oklahoma City, OK"), R.id.locationDesc).endsWith(" Lightning + 1 other"));
        phone.tap("\"Lightning plus 1 other in effect for Oklahoma City, OK\"");
        // The list's subtitle is the text that must stop updating after the rebuild.
        assertStopsUpdatingOnRebuild((TextView) panel(R.id.alertListFragment).findViewById(R.id.alertSubtitle));

        // The rebuilt screen keeps its back stack: back brings the list.
        phone.back();
        phone.tap("\"Lightning plus 1 other in effect for Oklahoma City, OK\"");
        phone.tap("\"Lightning Detected\"");
        assertTrue(panelShown(R.id.lightningDetailsFragment));
        assertStopsUpdatingOnRebuild((TextView) panel(R.id.lightningDetailsFragment).findViewById(R.id.lightningDetailsTextView));
    }

    private void assertStopsUpdatingOnRebuild(TextView shown) {
        assertFalse(shown.getText().toString().isEmpty());
        // recreate rebuilds the activity, leaving the captured view as part of the old screen.
        phone.activity().recreate();
        phone.settle(Duration.ofMillis(1000));
        // The old view is blanked after the rebuild; a timer still running would refill it within
        // the next 2.5 s, so text that stays empty shows the timer stopped.
        shown.setText("");
        phone.settle(Duration.ofMillis(2500));
        assertEquals("", shown.getText().toString());
    }

    @Test
    public void aReturningSubscribersLocationShowsItsLightning() throws Exception {
        // The device stored the purchase on an earlier run, so billing finds nothing new.
        WDTPrefs.setBoolean(true, CipherUtils.md5Hex(LightningPurchase.SKU));
        WDTPrefs.commit();
        LightningPurchase.buy(phone);
        PushService.PRODUCTION.addStrike(35.22257, -97.43948, 5);
        add("Norman", "Norman, OK");
        await(() -> text(row("Norman, OK"), R.id.locationDesc).endsWith(" Lightning"));
    }

    @Test
    public void aFailedLightningFetchKeepsTheLastStateAndAReplyListingNoLocationsClearsIt() throws Exception {
        LightningPurchase.buy(phone);
        PushService.PRODUCTION.addStrike(35.22257, -97.43948, 5);
        add("Norman", "Norman, OK");
        await(() -> text(row("Norman, OK"), R.id.locationDesc).endsWith(" Lightning"));

        // The lightning status: a failure while the reply is null, else the reply.
        AtomicReference<String> reply = new AtomicReference<>();
        AtomicInteger asked = new AtomicInteger();
        // Replaces the push stub's /v1/ handler. Requests to lightning_alerts get a 503 while
        // reply is null and a 200 with the reply otherwise; every other path goes to the normal
        // stub.
        StubServer.register("mobile.api.pushservice.example", "/v1/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/lightning_alerts")) {
                asked.incrementAndGet();
                if (reply.get() == null) {
                    StubServer.reply(exchange, 503, "text/plain", "unavailable");
                } else {
                    StubServer.reply(exchange, 200, "application/json", reply.get());
                }
            } else {
                PushService.PRODUCTION.handle(exchange);
            }
        });
        try {
            LightningFeed feed = location("Norman, OK").getLightningSource();
            // A refresh is forced on each poll until the stub has been asked at least once.
            await(() -> {
                feed.refresh(true);
                return asked.get() > 0;
            });
            phone.settle(Duration.ofMillis(500));
            // After the 503, the feed still reports the lightning it had before.
            assertTrue(feed.getLightning());
            assertTrue(text(row("Norman, OK"), R.id.locationDesc).endsWith(" Lightning"));

            // A reply of "{}" lists no locations, which must clear the lightning.
            reply.set("{}");
            // The count so far is kept, so the next wait needs a fresh request that receives the
            // new reply.
            int failed = asked.get();
            await(() -> {
                feed.refresh(true);
                return asked.get() > failed;
            });
            await(() -> !feed.getLightning());
        } finally {
            // The normal push stub is put back even if the test failed.
            StubServer.register("mobile.api.pushservice.example", "/v1/", PushService.PRODUCTION);
        }
    }

    private String spoken() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns null before any speech engine has been created.
        return (engine == null) ? null : shadowOf(engine).getLastSpokenText();
    }

    /** Whether the waveform shows its bars, as it does only while its row is read. */
    private boolean waving(View waveform) {
        // Draws the waveform into a bitmap of the view's size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        waveform.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Scans only the middle row of pixels, and any pixel that is not fully transparent
            // counts as bars.
            if (Color.alpha(bitmap.getPixel(x, bitmap.getHeight() / 2)) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playReadsThePanelsRowsInTurnNextMovesOnAndHidingThePanelStops() {
        add("Austin", "Austin, TX");
        phone.tap("\"Austin, TX\"");
        View daily = panel(R.id.dailyForecastFragment);
        WeatherForecastFeed feed = location("Austin, TX").getMegafeedSource();

        phone.tap("audio_play_button");
        // The reading opens with the panel's title line, then moves on to the conditions.
        await(() -> ("Current conditions for " + location("Austin, TX").getDisplayName() + " ...").equals(spoken()));
        await(() -> spoken().startsWith(feed.getCurrent().weather + "... The temperature is "));
        assertTrue(waving(daily.findViewById(R.id.waveviewSummary)));

        // Next moves on at once, and the reading goes on from there, one row a second, on a new
        // engine: the one before is shut down.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        phone.tap("\"Next\"");
        // Next at once starts the forecast section and shuts down the previous engine.
        assertEquals("Forecast for ", spoken());
        assertTrue(shadowOf(before).isShutdown());
        View firstDay = daily.findViewById(R.id.forecastRowCol0);
        await(() -> spoken().startsWith(feed.getDaily().get(0).getDayName() + " ... "));
        assertTrue(waving(firstDay.findViewById(R.id.waveview)));
        assertFalse(waving(daily.findViewById(R.id.waveviewSummary)));

        // Opening the day hides the panel: the reading stops there.
        phone.tap("\"" + feed.getDaily().get(0).getDayName() + "\"");
        assertTrue(panelShown(R.id.hourlyForecastFragment));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Hiding the panel stops the engine.
        assertTrue(shadowOf(engine).isStopped());
        int said = shadowOf(engine).getSpokenTextList().size();
        // At a row a second, 2.5 s of continued reading would add at least two texts, so an
        // unchanged count means it stopped; reading from the latest engine also catches a new one
        // being made.
        phone.settle(Duration.ofMillis(2500));
        assertEquals(said, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());
        assertFalse(waving(firstDay.findViewById(R.id.waveview)));
    }

    @Test
    public void theListIsReadAloudWithEachRowsWeather() {
        add("Austin", "Austin, TX");
        add("Miami", "Miami, FL");
        phone.tap("audio_play_button");
        // The list's opening line is spoken straight after the tap, with no wait.
        assertEquals("Current Weather Conditions for your locations...", spoken());
        await(() -> spoken().startsWith("Austin, TX..."));
        assertTrue(spoken(), spoken().startsWith("Austin, TX...The temperature is "));
    }

    @Test
    public void shareOffersAScreenshotWithTheAppsMark() throws Exception {
        add("Austin", "Austin, TX");
        phone.tap("\"Austin, TX\"");
        phone.tap("\"Share\"");

        Intent chooser = shadowOf(phone.app).getNextStartedActivity();
        // Polls for up to 5 s; getNextStartedActivity consumes the intent it returns, so each poll
        // fetches it anew.
        for (int i = 0; i < 50 && chooser == null; i++) {
            phone.settle(Duration.ofMillis(100));
            chooser = shadowOf(phone.app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Weather for Austin, TX", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(location("Austin, TX").getMegafeedSource().getCurrent().describeShort(), send.getStringExtra(Intent.EXTRA_TEXT));

        // The screen as shown, with the app's mark centred on the footer's top edge.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PNG is read as a file from the stream URI's path.
        byte[] png = Files.readAllBytes(new File(stream.getPath()).toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        View content = phone.activity().findViewById(android.R.id.content);
        // The shot has the same size as the content view.
        assertEquals(content.getWidth(), shot.getWidth());
        assertEquals(content.getHeight(), shot.getHeight());
        Bitmap mark = ((BitmapDrawable) phone.app.getResources().getDrawable(R.drawable.share_weather_radio)).getBitmap();
        View footer = phone.activity().findViewById(R.id.footerFragment);
        int markColour = mark.getPixel(mark.getWidth() / 2, mark.getHeight() / 2);
        // Samples the shot at the centre shifted by the footer's x, half the mark's height below
        // the footer's top, and compares it with the mark's own centre pixel.
        int shown = shot.getPixel(shot.getWidth() / 2 + (int) footer.getX(), (int) footer.getY() + mark.getHeight() / 2);
        // The mark is 90% opaque: what is under it shows through by a tenth at most.
        assertEquals(Color.red(markColour), Color.red(shown), 26);
        assertEquals(Color.green(markColour), Color.green(shown), 26);
        assertEquals(Color.blue(markColour), Color.blue(shown), 26);
    }
}
