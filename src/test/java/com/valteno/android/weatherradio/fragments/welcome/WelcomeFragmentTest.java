/*
 * Launches the app with no finished tutorial and walks the welcome pager by taps and swipes,
 * checking the step text, the lightning offer and what finishing the welcome stores. The unpaid
 * test ends on the expired welcome when the app is reopened; the paid test buys lightning before
 * walking the permission steps and lapses it in a finally block. currentStep reads the text of the
 * first child of currentInfoLayout, which is how each step is identified.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.AppRunner;
import stubhost.Phone;
import unnamed.LightningPurchase;
import unnamed.PrefsHelper;
import unnamed.SubscriptionManager;

@RunWith(AppRunner.class)
public class WelcomeFragmentTest {
    @Test
    public void firstLaunchWelcomeOffersLightningAndGetStartedHidesItUntilTheExpiredWelcome() {
        Phone phone = new Phone();
        // Nothing sets the tutorial version here, so the launch meets the first-launch welcome.
        Activity activity = phone.launch(null);
        assertEquals("Radar, forecasts and alerts for the places you care about.", currentStep(activity));
        phone.back();
        // Back on the welcome does not close the app.
        assertFalse(activity.isFinishing());

        // A quick move up flings to the next step: the lightning offer, unpaid.
        phone.swipe("touchView", 0, -300, 100);
        assertEquals("Get lightning strikes on the map and lightning alerts for your places.", currentStep(activity));
        assertEquals("$4.99/year", ((TextView) phone.find("buttonPurchase")).getText().toString());
        phone.tap("buttonPurchase");
        // The welcome starts the purchase as an intent-sender request, not a plain activity start.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        phone.back();
        // Gives the cancelled purchase time to show its toast and close the progress dialog before
        // those are checked.
        phone.settle(Duration.ofMillis(2500));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("User canceled."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cancel leaves the app locked.
        assertFalse(SubscriptionManager.getInstance().isAppUnlocked());

        // Get started shows the app for this visit; the next visit meets the expired welcome.
        phone.tap("buttonGetStarted");
        assertNull(activity.getFragmentManager().findFragmentByTag("MWRWelcomeFragment"));
        // Get started stores tutorial version 1, which marks a returning user on the next open.
        assertEquals(1, PrefsHelper.getLastTutorialVersion());
        assertTrue(phone.shows("\"Add Location...\""));
        phone.home();
        phone.open(null);
        // Version 1 with nothing bought brings up the expired step when the app is reopened.
        assertEquals("Your subscription has expired. Subscribe again to keep lightning alerts.", currentStep(activity));
        phone.back();
        // Back does not close the app on the expired welcome either, and its get started button
        // stays reachable.
        assertFalse(activity.isFinishing());
        assertTrue(phone.shows("buttonGetStarted"));
    }

    @Test
    public void aPurchaseLeadsThroughThePermissionsStoringTheOptInsToTheApp() throws Exception {
        Phone phone = new Phone();
        Activity activity = phone.launch(null);
        // Bought before the pager is walked, so the unlocked first-launch stage with permission
        // questions is shown.
        LightningPurchase.buy(phone);
        try {
            // Unlocked on a first launch: the permission steps, whose questions stop the pager until answered.
            assertEquals("Radar, forecasts and alerts for the places you care about.", currentStep(activity));
            phone.swipe("touchView", 0, -300, 100);
            assertEquals("Would you like to receive weather alerts for your places?", currentStep(activity));
            // The pager button stays hidden until the question on this step is answered.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.currentInfoLayout).findViewById(R.id.welcomePagerButton).getVisibility());
            phone.tap("promptQuestionYes");
            // Answering yes stores the push opt-in right away, before the pager moves on.
            assertTrue(WDTPrefs.booleanForKey("pushEnabled"));
            phone.tap("welcomePagerButton");
            assertEquals("Would you like alerts for where you are, even when the app is closed?", currentStep(activity));
            phone.tap("promptQuestionYes");
            assertTrue(PrefsHelper.isBackgroundTracking());

            // A slow drag past the middle settles on the next step: lightning, bought.
            phone.swipe("touchView", 0, -450, 800);
            assertEquals("Purchased", ((TextView) phone.find("buttonPurchase")).getText().toString());
            phone.tap("buttonGetStarted");
            assertNull(activity.getFragmentManager().findFragmentByTag("MWRWelcomeFragment"));
            phone.home();
            phone.open(null);
            // A paid user who finished the tutorial gets no welcome on the next open.
            assertNull(activity.getFragmentManager().findFragmentByTag("MWRWelcomeFragment"));
        } finally {
            // Lapsed even when an assertion fails, so the purchase does not carry into other
            // tests.
            LightningPurchase.lapse(phone);
        }
    }

    /** The text of the step the pager shows. */
    private static String currentStep(Activity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.currentInfoLayout)).getChildAt(0)).getText().toString();
    }
}
