package unnamed;

import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import stubhost.Phone;

/**
 * A test's own lightning purchase: the test makes a key pair, has the billing stand-in own the
 * subscription signed with it, and restarts the app's billing with the public half, as a build
 * signed for the test would; the app then finds the purchase the way it does at start. lapse()
 * forgets it, and the app finds it gone.
 */
public final class LightningPurchase {
    public static final String SKU = "com.valteno.android.strike.subscriptionlightning";

    private LightningPurchase() {
    }

    public static void buy(Phone phone) throws Exception {
        // Waits until billing knows the SKU before its key is replaced.
        waitFor(phone, "billing reports its prices", () -> SubscriptionManager.getInstance().getBilling().getSkuDetails2(SKU) != null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Any RSA pair works: the purchase only has to verify against the public half passed
        // below.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        InAppBillingService.setPurchased("subs", SKU, keys.getPrivate());
        restartBilling(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        waitFor(phone, "the purchase enables lightning", () -> SubscriptionManager.getInstance().isLightningEnabled());
    }

    public static void lapse(Phone phone) {
        InAppBillingService.clearPurchases();
        // Puts back the config's key so the app checks purchases with its own key again.
        restartBilling(AppConfig.getInstance().getString("googlePlayPublicKey"));
        waitFor(phone, "the lapsed purchase disables lightning", () -> !SubscriptionManager.getInstance().isLightningEnabled());
    }

    private static void restartBilling(String publicKey) {
        BillingHelper billing = SubscriptionManager.getInstance().getBilling();
        // Disposed first so setup runs afresh; publicKey is private and set by reflection.
        billing.dispose();
        ReflectionHelpers.setField(billing, "publicKey", publicKey);
        billing.startSetup();
    }

    public static void waitFor(Phone phone, String what, BooleanSupplier condition) {
        // 75 tries of 200 ms, about 15 s, before `what` is reported as the failure.
        for (int i = 0; i < 75 && !condition.getAsBoolean(); i++) {
            phone.settle(Duration.ofMillis(200));
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
