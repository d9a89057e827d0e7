/*
 * Tests the expiry rules BillingHelper applies to products restored from the store. A reply
 * holding one product and its UTC expiry is built and passed to the private
 * processRestoredProducts method by reflection. That method returns null on success or an
 * IOException. The first test checks ownership and the stored expiry for a future date, and the
 * refusal of a past one. The second test restores a product that expires in 2 s, waits 3 s, and
 * builds a fresh helper to stand for a restart; that helper must keep the live product and drop
 * the lapsed one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import java.io.IOException;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubhost.AppRunner;
import stubhost.Phone;

/** The billing rules the purchase jobs rest on: the expiry of restored products. */
@RunWith(AppRunner.class)
public class BillingHelperTest {
    // Products no feature of the config names, so the app's own entitlements stay as they are.
    private static final String COMING = "com.valteno.android.strike.test.coming";
    private static final String GONE = "com.valteno.android.strike.test.gone";

    private Phone phone;

    @Before
    public void start() {
        // A new Phone per test, used here only to let time pass.
        phone = new Phone();
    }

    private BillingHelper billing() {
        // Each call builds a separate helper; the restart test relies on a second instance seeing
        // what the first one stored.
        return new BillingHelper(RuntimeEnvironment.getApplication(), "null");
    }

    private static String utc(long millis) {
        // The format has whole seconds only, so milliseconds are dropped; this is why the expiry
        // check compares seconds.
        return new DateFormatter("yyyy-MM-dd HH:mm:ss", null).format(new WDTDate(millis, TimeZone.getTimeZone("UTC")));
    }

    /** What the store's confirm answers for a restore: each product with its expiry. */
    private static IOException restore(BillingHelper billing, String sku, String expiry) {
        // Builds {"products":[{sku: expiry}]}, a single product mapped to its expiry string.
        JsonObject reply = JsonParser.parseString("{\"products\":[{\"" + sku + "\":\"" + expiry + "\"}]}").getAsJsonObject();
        return ReflectionHelpers.callInstanceMethod(billing, "processRestoredProducts", ClassParameter.from(JsonObject.class, reply));
    }

    @Test
    public void aRestoredProductIsOwnedOnlyUntilItsExpiry() {
        BillingHelper billing = billing();
        // One hour ahead.
        long future = System.currentTimeMillis() + 3_600_000L;
        assertNull(restore(billing, COMING, utc(future)));
        assertTrue(billing.isPurchased(COMING));
        // Both sides are truncated to whole seconds, because utc dropped the milliseconds: for
        // example 5_123_456 ms and 5_123_000 ms both give 5_123.
        assertEquals(future / 1000, billing.getSubscriptionExpiry(COMING).toMillis() / 1000);

        // An expiry a minute in the past is refused with this message, and the product is neither
        // owned nor given an expiry.
        assertEquals("Subscription restore expired.", restore(billing, GONE, utc(System.currentTimeMillis() - 60_000L)).getMessage());
        assertFalse(billing.isPurchased(GONE));
        assertNull(billing.getSubscriptionExpiry(GONE));
    }

    @Test
    public void expiredSubscriptionsArePrunedWhenBillingStarts() {
        BillingHelper billing = billing();
        assertNull(restore(billing, COMING, utc(System.currentTimeMillis() + 3_600_000L)));
        // GONE expires 2 s from now; the 3 s settle below outlasts it.
        assertNull(restore(billing, GONE, utc(System.currentTimeMillis() + 2_000L)));
        phone.settle(java.time.Duration.ofMillis(3_000));

        // The new helper must find COMING still owned, and GONE removed along with its expiry.
        BillingHelper restarted = billing();
        assertTrue(restarted.isPurchased(COMING));
        assertFalse(restarted.isPurchased(GONE));
        assertNull(restarted.getSubscriptionExpiry(GONE));
    }
}
