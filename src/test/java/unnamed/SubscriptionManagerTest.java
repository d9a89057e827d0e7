/*
 * Checks on one hosted phone that buying the lightning product unlocks the app and gets a
 * lightning registration onto the push server's record for this device, and that a lapse removes
 * both. Device registration must finish first, because later steps watch the server's record for
 * this device.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LightningPurchase.waitFor;

import com.valteno.android.pushlib.PushManager2;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.PushService;

/** The entitlement merge: the free features, then each purchased product's, and its transitions. */
@RunWith(AppRunner.class)
public class SubscriptionManagerTest {
    @Test
    public void aPurchaseAddsLightningAndRegistersItUntilItLapses() throws Exception {
        Phone phone = new Phone();
        SubscriptionManager subscriptions = SubscriptionManager.getInstance();
        waitFor(phone, "the device is registered", () -> PushManager2.getInstance().getDeviceId() != null
                && PushService.PRODUCTION.devices().containsKey(PushManager2.getInstance().getDeviceId()));
        // Fetched once and then polled, so later waits see the server's changes to this same
        // record.
        PushService.Device device = PushService.PRODUCTION.devices().get(PushManager2.getInstance().getDeviceId());
        assertFalse(subscriptions.isLightningEnabled());
        assertFalse(subscriptions.isAppUnlocked());

        LightningPurchase.buy(phone);
        assertTrue(subscriptions.isAppUnlocked());
        // The registration reaches the server asynchronously, so the test polls instead of
        // asserting at once.
        waitFor(phone, "lightning alerts are registered", () -> device.lightningRegistration != null);

        LightningPurchase.lapse(phone);
        waitFor(phone, "lightning alerts are unregistered", () -> device.lightningRegistration == null);
        assertFalse(subscriptions.isLightningEnabled());
        assertFalse(subscriptions.isAppUnlocked());
        // Billing stays available after a lapse, so the user can buy again.
        assertNotNull(subscriptions.getBilling());
    }
}
