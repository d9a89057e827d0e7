package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valteno.android.common.application.TestApplication;
import com.valteno.android.common.prefs.WDTPrefs;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubhost.AppRunner;

/** The station config from the config server, and what stays when the server has none. */
@RunWith(AppRunner.class)
@Config(application = TestApplication.class)
public class AppConfigTest {
    private static Set<Object> stations() {
        Set<Object> ids = new TreeSet<>();
        for (Object station : AppConfig.getInstance().getConfigList("mediaStations")) {
            ids.add(((Map<?, ?>) station).get("id"));
        }
        return ids;
    }

    /**
     * Sleeps 10 ms and then drains the main looper, repeated millis / 10 times; for example,
     * settle(100) runs 10 rounds.
     */
    private static void settle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Station 1001's config from the server lists station 1004; the bundled default.json does not. */
    @Before
    @After
    public void fetchStation1001() throws Exception {
        AppConfig.getInstance().setStationId("1001");
        // Polls for up to 50 × 100 ms, about 5 s, for the server's reply.
        for (int i = 0; i < 50 && !stations().contains("1004"); i++) {
            settle(100);
        }
        assertTrue(stations().contains("1004"));
    }

    @Test
    public void failedFetchKeepsCachedConfigThenBundledOne() throws Exception {
        // The server has no config for station 9999: the fetched one stays, and stays cached.
        AppConfig.getInstance().setStationId("9999");
        settle(1000);
        assertEquals(Set.of("1001", "1002", "1003", "1004"), stations());
        // Reloading from the cache must give the same fetched list, with station 1004 in it.
        AppConfig.getInstance().loadCachedConfig();
        assertEquals(Set.of("1001", "1002", "1003", "1004"), stations());

        // Without a cached config the bundled one is used.
        WDTPrefs.remove("jsonconfig_2");
        AppConfig.getInstance().loadCachedConfig();
        assertEquals(Set.of("1001", "1002", "1003"), stations());
    }

    @Test
    public void aReplyForAStationLeftMeanwhileIsDropped() throws Exception {
        // The bundled config, then station 1001 is asked for and left for 9999 before it answers.
        AppConfig.getInstance().setStationId("9999");
        // Lets the 9999 request fail first, so no reply is still pending when the cache is
        // cleared.
        settle(500);
        WDTPrefs.remove("jsonconfig_2");
        AppConfig.getInstance().loadCachedConfig();
        // Station 1001 is left for 9999 at once, so its late reply must not replace the bundled
        // list, which has no 1004.
        AppConfig.getInstance().setStationId("1001");
        AppConfig.getInstance().setStationId("9999");
        settle(1000);
        assertEquals(Set.of("1001", "1002", "1003"), stations());
    }
}
