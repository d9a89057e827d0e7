package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LightningPurchase.waitFor;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubhost.AppRunner;
import stubhost.Phone;

/** The billing rules the purchase jobs rest on: expiry of restored products, and failed flows. */
@RunWith(AppRunner.class)
public class BillingHelperTest {
    // Products no feature of the config names, so the app's own entitlements stay as they are.
    private static final String COMING = "com.valteno.android.strike.test.coming";
    private static final String GONE = "com.valteno.android.strike.test.gone";

    private Phone phone;
    private final List<Object> states = new ArrayList<>();

    @Before
    public void start() {
        phone = new Phone();
    }

    private BillingHelper billing() {
        BillingHelper billing = new BillingHelper(RuntimeEnvironment.getApplication(), "null");
        billing.addObserver((observable, state) -> states.add(state));
        return billing;
    }

    private static String utc(long millis) {
        return new DateFormatter("yyyy-MM-dd HH:mm:ss", null).format(new WDTDate(millis, TimeZone.getTimeZone("UTC")));
    }

    /** What the store's confirm answers for a restore: each product with its expiry. */
    private static IOException restore(BillingHelper billing, String sku, String expiry) {
        JsonObject reply = JsonParser.parseString("{\"products\":[{\"" + sku + "\":\"" + expiry + "\"}]}").getAsJsonObject();
        return ReflectionHelpers.callInstanceMethod(billing, "processRestoredProducts", ClassParameter.from(JsonObject.class, reply));
    }

    @Test
    public void aRestoredProductIsOwnedOnlyUntilItsExpiry() {
        BillingHelper billing = billing();
        long future = System.currentTimeMillis() + 3_600_000L;
        assertNull(restore(billing, COMING, utc(future)));
        assertTrue(billing.isPurchased(COMING));
        assertEquals(future / 1000, billing.getSubscriptionExpiry(COMING).toMillis() / 1000);

        assertEquals("Subscription restore expired.", restore(billing, GONE, utc(System.currentTimeMillis() - 60_000L)).getMessage());
        assertFalse(billing.isPurchased(GONE));
        assertNull(billing.getSubscriptionExpiry(GONE));
    }

    @Test
    public void expiredSubscriptionsArePrunedWhenBillingStarts() {
        BillingHelper billing = billing();
        assertNull(restore(billing, COMING, utc(System.currentTimeMillis() + 3_600_000L)));
        assertNull(restore(billing, GONE, utc(System.currentTimeMillis() + 2_000L)));
        phone.settle(java.time.Duration.ofMillis(3_000));

        BillingHelper restarted = billing();
        assertTrue(restarted.isPurchased(COMING));
        assertFalse(restarted.isPurchased(GONE));
        assertNull(restarted.getSubscriptionExpiry(GONE));
    }

    @Test
    public void purchaseAndRestoreWithoutBillingEndWithAnError() {
        Activity activity = phone.launch(null);
        List<IabResult> errors = new ArrayList<>();
        PurchaseHelper purchases = new PurchaseHelper(billing(), new PurchaseHelper.PurchaseListener() {
            @Override
            public void onResult(JsonObject data, IOException error) {
            }

            @Override
            public void onIabError(IabResult result) {
                errors.add(result);
            }

            @Override
            public void onComplete() {
            }
        });
        purchases.subscribe(activity, LightningPurchase.SKU);
        waitFor(phone, "the purchase ends with an error", () -> errors.size() == 1);
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().startsWith("Store Manager is not set up."));
        purchases.restorePurchases(activity);
        waitFor(phone, "the restore ends with an error", () -> errors.size() == 2);
        assertEquals("the progress dialogs are closed", 1, phone.windows().size());
    }

    @Test
    public void billingWorksAgainAfterAPurchaseFailsToStart() {
        Activity activity = phone.launch(null);
        BillingHelper billing = billing();
        List<String> asked = new ArrayList<>();
        ReflectionHelpers.setField(billing, "billingService", new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return new Bundle();
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 7);
                return reply;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                asked.add(type);
                Bundle reply = new Bundle();
                reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
                reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
                return reply;
            }
        });
        ReflectionHelpers.setField(billing, "isSetUp", true);
        ReflectionHelpers.setField(billing, "subscriptionsSupported", true);

        billing.launchSubscriptionFlow(activity, LightningPurchase.SKU, 10002);
        waitFor(phone, "the failed start is told", () -> states.contains(BillingHelper.BillingState.ERROR));
        assertEquals(7, billing.getLastError().responseCode);
        billing.refreshIfNeeded();
        waitFor(phone, "the next query runs", () -> states.contains(BillingHelper.BillingState.QUERY_PURCHASES));
        assertTrue(asked.contains("subs"));
    }
}
