/*
 * Exercises the main activity through launch, back handling and push alerts. Each test goes
 * through launch(), which passes the welcome, and most then save Austin through LocationManager2
 * so that a push for its tile has a saved place to match. A push arrives in one of two ways:
 * pushInBackground sends it from the home screen and returns the posted notification, while
 * pushDialog sends it with the activity showing and returns the alert dialog. Both poll up to 50
 * times at 200 ms. The static alert count is reset before each test and saved locations are
 * removed after it, because the tests share one process.
 */
package com.valteno.android.weatherradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.strike.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.AppRunner;
import stubhost.Phone;
import unnamed.PrefsHelper;

@RunWith(AppRunner.class)
public class MWRMainActivityTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets a fresh Phone
     * through this field.
     */
    private final Phone phone = new Phone();

    // No unread alerts at a test's start; the count is static (an earlier test may leave one).
    @Before
    public void noUnreadAlerts() {
        WDTGooglePushService.resetAlertCount();
    }

    /** Leaves no saved location behind; then the user leaves the app (the tests share its process). */
    @After
    public void leave() {
        LocationManager2 locations = LocationManager2.getInstance();
        // The loop walks a copy, so removals cannot disturb iteration over the manager's own list.
        for (WDTLocation location : new ArrayList<>(locations.getLocations())) {
            locations.removeLocation(location, null);
        }
        // Removal finishes asynchronously; this waits up to 50 × 200 ms = 10 s for the list to
        // empty, then goes home whether or not it has.
        for (int i = 0; i < 50 && !locations.getLocations().isEmpty(); i++) {
            phone.settle(Duration.ofMillis(200));
        }
        phone.home();
    }

    /** A returning user who bought nothing: get started hides the expired welcome for this visit. */
    private Activity launch() {
        PrefsHelper.setLastTutorialVersion(1);
        Activity activity = phone.launch(null);
        phone.tap("buttonGetStarted");
        return activity;
    }

    /** Austin, saved through the push server (its alert feed has a tornado warning there). */
    private WDTLocation saveAustin() {
        LocationManager2 locations = LocationManager2.getInstance();
        locations.addLocation(new WDTLocation("Austin, TX", 30.26715, -97.74306), null);
        // The add also lands asynchronously; if the list is still empty after 10 s, get(0) below
        // throws IndexOutOfBoundsException and fails the test there.
        for (int i = 0; i < 50 && locations.getLocations().isEmpty(); i++) {
            phone.settle(Duration.ofMillis(200));
        }
        // The first entry is Austin only because the list is empty when a test starts (leave
        // empties it after each test).
        return locations.getLocations().get(0);
    }

    private static String austinWarning(WDTLocation austin) {
        // The alert is tied to Austin by its tile name, not by coordinates; the other tests
        // rewrite the alert id and body to make a second, distinct alert.
        return "{\"aps\":{\"sound\":\"TOW.aiff\",\"alert\":{\"alertid\":\"stub-tow-austin\",\"tile\":\""
                + austin.getTileName() + "\",\"body\":\"Tornado Warning for Travis County\"}}}";
    }

    /** The alert details pane is shown, with the text of the Austin warning from the alert-text feed. */
    private void assertAlertDetailsShown(Activity activity) {
        for (int i = 0; i < 50 && !activity.findViewById(R.id.alertDetailsTextView).isShown(); i++) {
            phone.settle(Duration.ofMillis(200));
        }
        // Once the pane shows, another second lets the alert-text feed fill it before its text is
        // read.
        phone.settle(Duration.ofMillis(1000));
        assertTrue(activity.findViewById(R.id.alertDetailsTextView).isShown());
        assertFalse(activity.findViewById(R.id.locationListFragment).isShown());
        String text = ((TextView) activity.findViewById(R.id.alertDetailsTextView)).getText().toString();
        assertTrue(text, text.endsWith("Take cover now."));
    }

    @Test
    public void mainScreenShowsTheListOverTheRadarAndADoubleBackQuits() {
        Activity activity = launch();
        for (int id : new int[]{R.id.radarFragment, R.id.locationListFragment, R.id.footerFragment}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        for (int id : new int[]{R.id.dailyForecastFragment, R.id.hourlyForecastFragment, R.id.alertListFragment,
                R.id.alertDetailsFragment, R.id.lightningDetailsFragment}) {
            assertTrue(activity.getFragmentManager().findFragmentById(id).isHidden());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.popup_info_view).getVisibility());
        assertTrue(activity.findViewById(R.id.locationListView).isShown());

        // The first back press only arms the quit: a toast appears and the activity stays.
        phone.back();
        assertEquals("Double tap on the back button to quit.", ShadowToast.getTextOfLatestToast());
        // After 1.2 s the first press has lapsed, so the next press only arms again (the activity
        // is not finishing), and the press straight after it quits.
        phone.settle(Duration.ofMillis(1200));
        phone.back();
        assertFalse(activity.isFinishing());
        phone.back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushInTheBackgroundPostsANotificationThatOpensTheAlert() throws Exception {
        Activity activity = launch();
        WDTLocation austin = saveAustin();
        Notification notification = pushInBackground(austinWarning(austin));
        assertEquals("Tornado Warning for Travis County", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getSmallIcon());

        phone.openNotification();
        // Opening from the notification brings back the welcome, which has to be passed again
        // before the alert loads.
        phone.tap("buttonGetStarted");
        assertEquals("Loading Alert", ((TextView) activity.findViewById(R.id.popup_info_textview)).getText().toString());
        assertAlertDetailsShown(activity);
    }

    @Test
    public void pushInTheForegroundShowsADialogWhoseViewOpensTheAlert() {
        Activity activity = launch();
        WDTLocation austin = saveAustin();
        // A dialog left with back takes its alert along: the next push shows its own alone.
        pushDialog(austinWarning(austin).replace("stub-tow-austin", "stub-ffa-austin").replace("Tornado Warning", "Flash Flood Watch"));
        phone.back();
        AlertDialog dialog = pushDialog(austinWarning(austin));
        // In the foreground the push shows as a dialog only, and no notification is posted.
        assertTrue(phone.notifications().isEmpty());
        phone.find("\"Alert for Austin, TX\"");
        phone.find("\"Tornado Warning for Travis County\"");
        phone.tap("\"View\"");
        assertFalse(dialog.isShowing());
        assertAlertDetailsShown(activity);
    }

    /** The notification a push posts while the app is in the background. */
    private Notification pushInBackground(String payload) {
        phone.home();
        phone.push(payload);
        for (int i = 0; i < 50 && phone.notifications().isEmpty(); i++) {
            phone.settle(Duration.ofMillis(200));
        }
        // If no notification appeared within 10 s, get(0) throws.
        return phone.notifications().get(0);
    }

    /** The dialog a push shows while the app is in the foreground. */
    private AlertDialog pushDialog(String payload) {
        phone.push(payload);
        // The poll needs a dialog that exists and is showing; the latest dialog alone could be an
        // earlier one that was dismissed, such as the one left with back.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); i++) {
            phone.settle(Duration.ofMillis(200));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void viewOnALightningOrCustomAlertOpensLightningDetailsOrAMessage() {
        // No location fix yet: the alert's location is one of the saved ones.
        Activity activity = launch();
        WDTLocation austin = saveAustin();
        // Lightning and custom payloads name the saved location by its identifier rather than by a
        // tile.
        pushDialog("{\"type\":\"ltg\",\"locationId\":\"" + austin.getIdentifier() + "\",\"body\":\"Lightning nearby\"}");
        phone.find("\"Alert for Austin, TX\"");
        phone.tap("\"View\"");
        for (int i = 0; i < 50 && !activity.findViewById(R.id.lightningDetailsFragment).isShown(); i++) {
            phone.settle(Duration.ofMillis(200));
        }
        assertTrue(activity.findViewById(R.id.lightningDetailsFragment).isShown());
        assertFalse(activity.findViewById(R.id.locationListFragment).isShown());

        pushDialog("{\"type\":\"wdt-custom\",\"locationId\":\"" + austin.getIdentifier() + "\",\"body\":\"Siren test at noon\"}");
        phone.tap("\"View\"");
        // A fixed 3.5 s pause, not a poll, comes before the popup text is read.
        phone.settle(Duration.ofMillis(3500));
        assertEquals("Test Alert Received: Siren test at noon",
                ((TextView) activity.findViewById(R.id.popup_info_textview)).getText().toString());
        assertTrue(activity.findViewById(R.id.popup_info_view).isShown());
    }

    @Test
    public void anAlertDispatchStillPendingWhenTheAppLeavesIsDropped() throws Exception {
        Activity activity = launch();
        WDTLocation austin = saveAustin();
        // The background push posts the notification, and opening it queues the alert for the
        // activity.
        pushInBackground(austinWarning(austin));
        phone.openNotification();
        // Going home at once and waiting 6 s drops the queued alert: after the return and get
        // started, the list shows and the alert details do not.
        phone.home();
        phone.settle(Duration.ofMillis(6000));
        phone.open(null);
        phone.tap("buttonGetStarted");
        assertTrue(activity.findViewById(R.id.locationListFragment).isShown());
        assertFalse(activity.findViewById(R.id.alertDetailsTextView).isShown());
    }
}
