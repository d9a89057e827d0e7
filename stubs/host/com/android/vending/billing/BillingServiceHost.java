// The host's part for the billing stand-in (test scope): makes the Robolectric device know the
// Play Store's billing service, so that the app's bind intent reaches InAppBillingService, and
// plays the purchase screen that a buy intent opens, where the user can only cancel.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class BillingServiceHost {
    /** The purchase screen answered last, so that it is answered once. */
    private static ShadowActivity.IntentSenderRequest answered;

    private BillingServiceHost() {
    }

    /** Installs the billing service; call it before the app binds (BillingHelper.startSetup). */
    public static void install(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
    }

    /** Closes the purchase screen the activity opened last, as the user does: cancelled. */
    public static boolean cancelPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED),
                ClassParameter.from(Intent.class, InAppBillingService.purchaseScreenResult()));
        return true;
    }
}
