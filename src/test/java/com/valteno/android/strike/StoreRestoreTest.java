/*
 * Drives the restore-purchase flow end to end against the stub store. It opens Registration from
 * Settings, sends a restore request for a fresh address and checks the request body the stub
 * recorded. It then opens the link the stub mailed and checks both the confirm request and the
 * error dialog that follows. The stub's request and mail lists are read from their last entry, so
 * each check must come after the wait for its reply.
 */
package com.valteno.android.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.LightningPurchase.waitFor;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.StoreService;
import unnamed.LightningPurchase;
import unnamed.PrefsHelper;
import unnamed.ScreenUtils;
import unnamed.SubscriptionManager;

/** Job 21: restore by e-mail from the store toolbar, then the mailed activation link. */
@RunWith(AppRunner.class)
public class StoreRestoreTest {
    private Phone phone;

    @Test
    public void restoreEmailReachesTheStoreAndTheActivationLinkShowsItsResult() {
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        // The toolbar shows its buttons once billing reports its prices.
        waitFor(phone, "billing reports its prices", () -> SubscriptionManager.getInstance().getBilling()
                .getSkuDetails2(LightningPurchase.SKU) != null);
        phone.settle(java.time.Duration.ofMillis(2500));
        phone.tap("\"Settings\"");
        phone.tap("\"Registration\"");
        phone.tap("restoreButton");
        // A random address makes the reply text unique to this run, so the wait below cannot match
        // a dialog left from another run.
        String email = "restore-" + UUID.randomUUID() + "@example.com";
        phone.type("registerEmail", email);
        phone.tap("\"OK\"");
        waitFor(phone, "the store's reply is shown", () -> phone.shows("\"An email has been sent to " + email + "\""));
        List<JsonObject> requests = StoreService.requests();
        // The restore request is taken to be the newest one recorded, which holds because the
        // reply dialog was awaited first.
        JsonObject restore = requests.get(requests.size() - 1);
        assertEquals(email, restore.get("email").getAsString());
        assertEquals(LightningPurchase.SKU, restore.get("productId").getAsString());
        assertEquals(ScreenUtils.getDeviceUuid(), restore.get("requestId").getAsString());
        List<String> links = StoreService.mailedLinks();
        String link = links.get(links.size() - 1);
        phone.tap("\"OK\"");

        phone.openLink(link);
        waitFor(phone, "the activation result is shown", () -> phone.shows("\"Activation Error\""));
        requests = StoreService.requests();
        JsonObject confirm = requests.get(requests.size() - 1);
        assertEquals(email, confirm.get("email").getAsString());
        // The activation code is everything after the link's first '?'; for a link ending "?abc"
        // the request must carry "abc".
        assertEquals(link.substring(link.indexOf('?') + 1), confirm.get("activationCode").getAsString());
        assertTrue(phone.shows("\"Unexpected code Response{protocol=http/1.1, code=404, message=Not Found, "
                + "url=https://mobile.api.store.example/v1/apps/com.valteno.android.strike/iapredeemconfirm}\""));
        phone.tap("\"OK\"");

        // The link is handled once: coming back to the app does not confirm it again.
        phone.home();
        phone.open(null);
        phone.settle(java.time.Duration.ofSeconds(1));
        assertFalse(phone.shows("\"Activation Error\""));
        // An unchanged request count shows that reopening the app sent no second confirm.
        assertEquals(requests.size(), StoreService.requests().size());
    }
}
