// The host's part for the billing stand-in (test scope): plays the purchase screen that a buy
// intent opens, where the user can only cancel. (stubhost.ServiceHost binds the app to the
// stand-in billing service.)
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class BillingServiceHost {
    /** The purchase screen answered last, so that it is answered once. */
    private static ShadowActivity.IntentSenderRequest answered;

    private BillingServiceHost() {
    }

    /** Closes the purchase screen the activity opened last, as the user does: cancelled. */
    public static boolean cancelPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        // The result goes straight to onActivityResult, without the pause and resume that a real
        // screen causes.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED),
                ClassParameter.from(Intent.class, InAppBillingService.purchaseScreenResult()));
        return true;
    }
}
