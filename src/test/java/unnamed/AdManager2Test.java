/*
 * Checks which vendor AdManager2 chooses for given ads settings by editing the shared "ads" config
 * map in place, clearing the singleton's static instance field by reflection so getInstance builds
 * a new manager from the edited map, and reading its private adVendor field. The map is restored
 * from a copy and the singleton cleared again in a finally block, so other tests get a manager
 * built from the normal config.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;

/** The ad vendor is the one the config's ads block names, and only when its settings enable it. */
@RunWith(AppRunner.class)
public class AdManager2Test {

    /**
     * Settings are flattened key/value pairs: ("vendorID", "admob", "account", "a") puts two
     * entries; an odd count throws ArrayIndexOutOfBoundsException once i + 1 runs past the end.
     */
    private static Object vendorFor(String... settings) throws Exception {
        Map<String, Object> ads = AppConfig.getInstance().getMap("ads");
        // The map from getMap is edited in place, so this copy is what restores it afterwards.
        Map<String, Object> shipped = new HashMap<String, Object>(ads);
        Field instance = AdManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        try {
            ads.clear();
            for (int i = 0; i < settings.length; i += 2) {
                ads.put(settings[i], settings[i + 1]);
            }
            // Clearing the singleton forces the next getInstance to build a manager from the
            // edited settings.
            instance.set(null, null);
            Field vendor = AdManager2.class.getDeclaredField("adVendor");
            vendor.setAccessible(true);
            return vendor.get(AdManager2.getInstance());
        } finally {
            ads.clear();
            ads.putAll(shipped);
            instance.set(null, null);
        }
    }

    @Test
    public void theNamedVendorIsChosenWhenItsSettingsEnableIt() throws Exception {
        assertEquals(AdMobVendor.class, vendorFor("vendorID", "admob", "account", "a").getClass());
        assertEquals(VerveVendor.class, vendorFor("vendorID", "verve", "adKeyword", "weather").getClass());
        assertEquals(FreeWheelVendor.class, vendorFor("vendorID", "freewheel", "adManagerUrl", "http://ads.example/",
                "networkID", "7", "serverURL", "http://ads.example/ad", "account", "a").getClass());
        // The third named vendor needs a networkID that parses as a nonzero number: "0", a missing
        // key and "n7" each leave no vendor.
        assertNull(vendorFor("vendorID", "freewheel", "adManagerUrl", "http://ads.example/",
                "networkID", "0", "serverURL", "http://ads.example/ad", "account", "a"));
        assertNull(vendorFor("vendorID", "freewheel", "adManagerUrl", "http://ads.example/",
                "serverURL", "http://ads.example/ad", "account", "a"));
        assertNull(vendorFor("vendorID", "freewheel", "adManagerUrl", "http://ads.example/",
                "networkID", "n7", "serverURL", "http://ads.example/ad", "account", "a"));
        // Vendor names not handled in these cases give no vendor, even with an account set.
        assertNull(vendorFor("vendorID", "google"));
        assertNull(vendorFor("vendorID", "other", "account", "a"));
    }
}
