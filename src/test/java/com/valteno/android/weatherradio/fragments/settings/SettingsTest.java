/*
 * Drives the settings screens through a Phone the way a user taps them, starting each test from
 * the main screen after a returning-user launch, and checks what shows, what is stored in prefs
 * and what the PushService stub holds for this device. The phone and bought fields are shared per
 * test: a test that buys lightning sets bought so the @After method lapses the purchase. Tests
 * that make the push server fail or stall replace its handler with StubServer.register and put
 * PushService.PRODUCTION back in a finally block, so a failing assertion cannot leave the next
 * test talking to the altered server.
 */
package com.valteno.android.weatherradio.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LightningPurchase.waitFor;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.strike.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.PushService;
import stubserver.StubServer;
import unnamed.AlertListManager;
import unnamed.JsonUtils;
import unnamed.LightningPurchase;
import unnamed.PrefsHelper;
import unnamed.SubscriptionManager;

/** The settings jobs (16-20), run as the user does from the main screen's footer. */
@RunWith(AppRunner.class)
public class SettingsTest {
    private Phone phone;
    /**
     * Set only after LightningPurchase.buy returns, so the purchase is lapsed after the test and
     * lightning does not stay unlocked for later tests.
     */
    private boolean bought;

    /**
     * The tutorial version must be written before launch, or the app would treat the run as a
     * first launch and show the first-launch welcome instead.
     */
    @Before
    public void launchAsReturningUser() {
        // What the welcome writes when it is done; nothing bought, so get started hides the expired welcome.
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
    }

    @After
    public void lapse() {
        if (bought) {
            LightningPurchase.lapse(phone);
        }
    }

    /**
     * Throws ClassCastException if the named view is not a TextView.
     */
    private String text(String name) {
        return ((TextView) phone.find(name)).getText().toString();
    }

    /**
     * Blocks until registration has finished on both sides, then returns the stub's record for
     * this device; later checks read its types and lightningRegistration after taps, so calling
     * this first keeps them from racing the registration.
     */
    private PushService.Device device() {
        // Both parts are needed: the id is null until the app registers, and the stub may not hold
        // the device yet even once the id is known.
        waitFor(phone, "the device is registered", () -> PushManager2.getInstance().getDeviceId() != null
                && PushService.PRODUCTION.devices().containsKey(PushManager2.getInstance().getDeviceId()));
        return PushService.PRODUCTION.devices().get(PushManager2.getInstance().getDeviceId());
    }

    /**
     * Builds a new list on every call, so a result kept in a variable is a snapshot of the
     * server's types at that moment.
     */
    private static List<String> types(PushService.Device device) {
        List<String> types = new ArrayList<>();
        for (JsonElement type : device.types) {
            types.add(type.getAsString());
        }
        return types;
    }

    /**
     * Email and the social link open outside activities, read one at a time from the shadow's
     * queue of started activities; each getNextStartedActivity call takes the oldest one off that
     * queue.
     */
    @Test
    public void menuOpensEachPage() {
        phone.tap("\"Settings\"");
        assertEquals("Settings", text("titleTextView"));
        phone.tap("\"Support\"");
        phone.tap("\"Email\"");
        Intent email = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@valteno.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String diagnostics = email.getStringExtra(Intent.EXTRA_TEXT);
        // The trailing newline keeps a longer id that merely starts with this one from matching.
        assertTrue(diagnostics, diagnostics.contains("Registered Device: " + PushManager2.getInstance().getDeviceId() + "\n"));
        // The expected On or Off comes from the stored pref, so the check holds whichever way
        // tracking is set.
        assertTrue(diagnostics, diagnostics.contains("Background Tracking: " + (PrefsHelper.isBackgroundTracking() ? "On" : "Off")));
        phone.tap("\"Twitter\"");
        assertEquals("http://twitter.com/valtenoweather", shadowOf(phone.app).getNextStartedActivity().getDataString());

        phone.tap("\"Terms & Conditions\"");
        assertTrue(text("textView").startsWith("Terms and Conditions"));
        phone.back();
        phone.tap("\"Privacy Policy\"");
        assertTrue(text("textView").startsWith("Privacy Policy"));
        phone.back();
        phone.tap("\"Acknowledgements\"");
        // This page loads a bundled HTML asset into a WebView instead of showing text, so the
        // shadow's last loaded URL is checked.
        assertEquals("file:///android_asset/html/wdt_acknowledgements.html",
                shadowOf((WebView) phone.find("webView")).getLastLoadedUrl());
        phone.back();
        // The second back leaves the page that listed the three documents, so Lightning Safety is
        // tapped from the page before it.
        phone.back();
        phone.tap("\"Lightning Safety\"");
        assertTrue(text("textView").startsWith("Lightning Safety"));
        phone.back();
        phone.tap("\"Registration\"");
        assertTrue(text("registrationInfo").startsWith("Strike registered to\n"));
    }

    /**
     * TOA's starting state is read rather than assumed, so the toggle is checked as a change
     * whatever the default list holds.
     */
    @Test
    public void alertTypeTogglesReachThePushServer() {
        PushService.Device device = device();
        phone.tap("\"Settings\"");
        phone.tap("\"NWS Alerts\"");
        phone.tap("\"Tornado\"");
        boolean watchWasOn = types(device).contains("TOA");
        phone.tap("\"TOA\"");
        // Both the server's type list and AlertListManager's list must have flipped before the
        // test goes on.
        waitFor(phone, "the toggle reaches the push server", () -> types(device).contains("TOA") != watchWasOn
                && AlertListManager.getInstance().getAlertList().contains("TOA") != watchWasOn);

        // The button label tells the direction: "Enable All" means the tap turns every type on,
        // otherwise every type goes off.
        boolean enable = text("enableDisableAll").equals("Enable All");
        phone.tap("enableDisableAll");
        waitFor(phone, "enable/disable all reaches the push server",
                () -> types(device).contains("TOR") == enable && types(device).contains("TOA") == enable);
        phone.back();
        // Gives the list page time to refresh the Tornado row after returning.
        phone.settle(Duration.ofMillis(500));
        View tornado = (View) phone.find("\"Tornado\"").getParent();
        // With enable true the row reads "2 of 2 alert types enabled", otherwise "0 of 2".
        assertEquals((enable ? 2 : 0) + " of 2 alert types enabled",
                ((TextView) tornado.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aToggleThePushServerFailsToSaveLeavesTheListAsItWas() {
        PushService.Device device = device();
        phone.tap("\"Settings\"");
        phone.tap("\"NWS Alerts\"");
        phone.tap("\"Tornado\"");
        // Lets the Tornado list load before its state is snapshotted, so before holds the real
        // starting list.
        phone.settle(Duration.ofMillis(500));
        List<String> before = AlertListManager.getInstance().getAlertList();
        List<String> onServer = types(device);
        AtomicBoolean told = new AtomicBoolean();
        // Flags any notification from AlertListManager; the wait below uses it to know the failed
        // save has been handled.
        Observer observer = (observable, data) -> told.set(true);
        AlertListManager.getInstance().addObserver(observer);
        StubServer.register("mobile.api.pushservice.example", "/v1/", exchange -> {
            // Only PUT requests to a path ending in /types get a 503; every other request still
            // reaches the normal stub, so registration and reads keep working.
            if (exchange.getRequestMethod().equals("PUT") && exchange.getRequestURI().getPath().endsWith("/types")) {
                StubServer.reply(exchange, 503, "text/plain", "unavailable");
            } else {
                PushService.PRODUCTION.handle(exchange);
            }
        });
        try {
            phone.tap("\"TOA\"");
            waitFor(phone, "the failed save is told", told::get);
        } finally {
            StubServer.register("mobile.api.pushservice.example", "/v1/", PushService.PRODUCTION);
            AlertListManager.getInstance().deleteObserver(observer);
        }
        // The in-memory list, the copy stored under userAlertListArray and the server's list must
        // all equal what they were before the tap.
        assertEquals(before, AlertListManager.getInstance().getAlertList());
        assertEquals(before, JsonUtils.toStringList(WDTPrefs.jsonArrayForKey("userAlertListArray")));
        assertEquals(onServer, types(device));
    }

    @Test
    public void anAlertTypeToggledAfterTheAppCameBackShowsItsNewState() {
        PushService.Device device = device();
        phone.tap("\"Settings\"");
        phone.tap("\"NWS Alerts\"");
        phone.tap("\"Tornado\"");
        // Sending the app home and reopening it shows the welcome again, so get started is tapped
        // once more to reach the alert list.
        phone.home();
        phone.open(null);
        phone.tap("buttonGetStarted");

        boolean watchWasOn = types(device).contains("TOA");
        phone.tap("\"TOA\"");
        waitFor(phone, "the toggle reaches the push server", () -> types(device).contains("TOA") != watchWasOn);
        // The row is the label's grandparent; for example, if TOA was on, the tap turns it off,
        // and the description must end with "not selected".
        waitFor(phone, "the row shows the new state", () -> String.valueOf(((View) phone.find("\"TOA\"").getParent().getParent())
                .getContentDescription()).endsWith("not selected") == watchWasOn);
    }

    @Test
    public void trackingAndMapMotionSwitchesAreStoredAndReadBack() {
        // Expected values are the opposite of the current prefs, so each tap is seen as a change
        // from any starting state.
        boolean tracking = !PrefsHelper.isBackgroundTracking();
        boolean animate = !PrefsHelper.isAnimateMaps();
        phone.tap("\"Settings\"");
        phone.tap("\"Location Tracking\"");
        phone.tap("bgTrackingToggle");
        assertEquals(tracking, PrefsHelper.isBackgroundTracking());
        phone.back();
        phone.tap("\"Appearance\"");
        phone.tap("mapMotionToggle");
        assertEquals(animate, PrefsHelper.isAnimateMaps());
        phone.back();

        phone.tap("\"Location Tracking\"");
        assertEquals(tracking, ((CompoundButton) phone.find("bgTrackingToggle")).isChecked());
        phone.back();
        phone.tap("\"Appearance\"");
        // The map-motion switch shows the opposite of the stored animate pref, while the tracking
        // switch above matches its pref directly.
        assertEquals(!animate, ((CompoundButton) phone.find("mapMotionToggle")).isChecked());
    }

    @Test
    public void unpaidLightningScreenShowsThePriceAndAPurchaseEndsCancelled() {
        phone.tap("\"Lightning alerts\"");
        // Nothing is bought, so the screen shows the yearly price instead of a switch.
        assertEquals("$4.99/year", text("purchaseButton"));
        phone.tap("purchaseButton");
        // The purchase starts an activity carrying LightningPurchase.SKU under the "sku" extra.
        assertEquals(LightningPurchase.SKU, shadowOf(phone.app).getNextStartedActivity().getStringExtra("sku"));
        assertTrue(phone.shows("\"Purchasing...\""));
        // Going back from the purchase counts as a cancel, which clears the progress and shows the
        // cancel toast.
        phone.back();
        waitFor(phone, "the cancelled purchase is told", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("User canceled."));
        assertFalse(phone.shows("\"Purchasing...\""));

        phone.tap("restoreButton");
        assertTrue(phone.shows("\"Restoring purchases...\""));
        waitFor(phone, "the restore ends", () -> !phone.shows("\"Restoring purchases...\""));
        // The restore finds nothing bought, so lightning stays off.
        assertFalse(SubscriptionManager.getInstance().isLightningEnabled());
    }

    @Test
    public void paidLightningSwitchRegistersAndUnregistersOnThePushServer() throws Exception {
        PushService.Device device = device();
        LightningPurchase.buy(phone);
        bought = true;
        phone.tap("\"Lightning alerts\"");
        CompoundButton toggle = (CompoundButton) phone.find("lightningAlertsToggle");
        // The switch is disabled while a registration request is in flight, so each wait requires
        // it enabled as well as in the expected position.
        waitFor(phone, "the switch shows the registration", () -> toggle.isEnabled() && toggle.isChecked());
        assertNotNull(device.lightningRegistration);

        phone.tap("lightningAlertsToggle");
        waitFor(phone, "switching off unregisters", () -> toggle.isEnabled() && !toggle.isChecked());
        assertEquals(null, device.lightningRegistration);
        phone.tap("lightningAlertsToggle");
        waitFor(phone, "switching on registers", () -> toggle.isEnabled() && toggle.isChecked());
        // Switching back on registers again with a radius of 10.
        assertEquals("10", device.lightningRegistration.get("radius").getAsString());
    }

    @Test
    public void theLightningAlertsRowWaitsWithTheSwitchForTheServer() throws Exception {
        PushService.Device device = device();
        LightningPurchase.buy(phone);
        bought = true;
        // Waits for the registration the purchase itself makes, so the screen opens with the
        // switch on and nothing pending.
        waitFor(phone, "the purchase registers lightning alerts", () -> device.lightningRegistration != null);
        phone.tap("\"Lightning alerts\"");
        CompoundButton toggle = (CompoundButton) phone.find("lightningAlertsToggle");
        waitFor(phone, "the switch shows the registration", () -> toggle.isEnabled() && toggle.isChecked());

        // The push server is slow to answer lightning registrations.
        CountDownLatch answered = new CountDownLatch(1);
        // Requests to lightning_alert_registrations block on the latch before being passed on,
        // holding the unregister open while the row is tapped.
        StubServer.register("mobile.api.pushservice.example", "/v1/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/lightning_alert_registrations")) {
                try {
                    answered.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the request is still forwarded to the normal
                    // stub afterwards.
                    Thread.currentThread().interrupt();
                }
            }
            PushService.PRODUCTION.handle(exchange);
        });
        try {
            phone.tap("lightningAlertsToggle");
            // Tapping the row while the request is pending must do nothing: the switch stays
            // disabled and off instead of flipping back on.
            phone.tap("lightningAlertsLayout");
            assertFalse(toggle.isEnabled());
            assertFalse(toggle.isChecked());
            answered.countDown();
            waitFor(phone, "switching off unregisters", () -> toggle.isEnabled() && !toggle.isChecked());
            assertEquals(null, device.lightningRegistration);
        } finally {
            // Releases a handler still waiting if an assertion failed first; counting down a latch
            // already at zero does nothing.
            answered.countDown();
            StubServer.register("mobile.api.pushservice.example", "/v1/", PushService.PRODUCTION);
        }
    }

    /**
     * The Purchases page under Settings starts the same purchase and restore flows as the
     * lightning screen.
     */
    @Test
    public void purchasesScreenButtonsStartThePurchaseAndRestoreFlows() {
        phone.tap("\"Settings\"");
        phone.tap("\"Purchases\"");
        phone.tap("purchaseButton");
        assertEquals(LightningPurchase.SKU, shadowOf(phone.app).getNextStartedActivity().getStringExtra("sku"));
        assertTrue(phone.shows("\"Purchasing...\""));
        phone.back();
        waitFor(phone, "the cancelled purchase is told", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("User canceled."));

        phone.tap("restoreButton");
        assertTrue(phone.shows("\"Restoring purchases...\""));
        waitFor(phone, "the restore ends", () -> !phone.shows("\"Restoring purchases...\""));
    }
}
