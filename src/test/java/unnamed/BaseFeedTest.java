/*
 * Checks when BaseFeed starts a load, using a Megafeed subclass that records each onResponse call.
 * The first test shows four things: a never-loaded feed loads on a plain refresh, a forced refresh
 * during a load adds no second response, a fresh feed ignores plain refreshes, and a stale one
 * reloads. The second test drops LAT and LON so the request fails, then checks the error text, the
 * FAILED state and that the last-updated time stays old. Each test polls the recorded fields
 * through await while the Phone lets time pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.valteno.android.common.dates.WDTDate;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;

/** The feeds' refresh rules (BaseFeed), against the stand-in megafeed. */
@RunWith(AppRunner.class)
public class BaseFeedTest {
    /**
     * Only used to let time pass between checks, through settle.
     */
    private final Phone phone = new Phone();

    /** The megafeed at a point; with no point the request lacks LAT and LON, which the feed refuses. */
    private static class Megafeed extends BaseFeed {
        /**
         * When null, buildQueryParams sends no parameters at all, which is what makes the request
         * fail in the second test.
         */
        final String lat;
        /**
         * Counts onResponse calls; the tests wait on this number to tell one load from the next.
         */
        int responses;
        /**
         * Holds the last payload; the first test reads it as a byte array, and it is null after a
         * failed load.
         */
        Object bytes;
        String error;
        boolean onMainThread;

        Megafeed(String lat) {
            this.lat = lat;
        }

        @Override
        protected String getUrl() {
            return "http://weather.feeds.example/feeds/mobile/mega2.php";
        }

        @Override
        protected Map<String, String> buildQueryParams() {
            Map<String, String> params = new HashMap<>();
            // LON is fixed; only the presence of lat decides whether either key is sent.
            if (lat != null) {
                params.put("LAT", lat);
                params.put("LON", "-97.74");
            }
            return params;
        }

        @Override
        protected void onResponse(Object bytes, String error) {
            responses++;
            this.bytes = bytes;
            this.error = error;
            // Records whether the callback came on the main looper, so the first test can require
            // main-thread delivery.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    private void await(BooleanSupplier condition) {
        // Polls at most 100 times, 50 ms apart (about 5 s), and stops early once the condition
        // holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.settle(Duration.ofMillis(50));
        }
        // Checks the condition one last time, so running out of polls fails the test.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aFeedLoadsWhenStaleOrForcedAndNotWhileLoading() {
        Megafeed feed = new Megafeed("30.27");
        // A one-minute interval keeps the first load fresh through the no-op check further down.
        feed.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE);
        // The feed has never loaded, so even a plain refresh must start loading.
        feed.refresh(false);
        assertSame(BaseFeed.State.LOADING, feed.state);
        // Forced while already LOADING; responses must still end at 1, so this call must not start
        // a second request.
        feed.refresh(true);
        await(() -> feed.responses == 1 && feed.state == BaseFeed.State.DONE);
        assertNull(feed.error);
        assertTrue(feed.onMainThread);
        assertTrue(new String((byte[]) feed.bytes).contains("<key>current</key>"));
        WDTDate loaded = feed.getLastUpdated();
        // The stamp must fall within the last 10 seconds, which shows it was set by this load.
        assertTrue(loaded.isAfter(WDTDate.now().plus(Calendar.SECOND, -10)));

        // Within its interval a refresh does nothing; forced, it loads again.
        feed.refresh(false);
        // Half a second is enough time for any wrongly started load to answer before the count is
        // checked.
        phone.settle(Duration.ofMillis(500));
        assertEquals(1, feed.responses);
        // assertSame requires the same WDTDate object, not just an equal one, so the stamp was not
        // replaced.
        assertSame(loaded, feed.getLastUpdated());
        feed.refresh(true);
        await(() -> feed.responses == 2);

        // Past its interval, a plain refresh loads.
        feed.setRefreshInterval(200);
        phone.settle(Duration.ofMillis(300));
        feed.refresh(false);
        await(() -> feed.responses == 3);
    }

    @Test
    public void aFailedLoadReportsItsErrorAndStaysStale() {
        // Null lat means no LAT or LON are sent, and the feed answers 400.
        Megafeed feed = new Megafeed(null);
        feed.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE);
        feed.refresh(false);
        await(() -> feed.responses == 1);
        assertSame(BaseFeed.State.FAILED, feed.state);
        assertNull(feed.bytes);
        assertEquals("400: Bad Request", feed.error);
        // A failed load must not look fresh; being older than the interval is what lets the next
        // plain refresh retry.
        assertTrue(feed.getLastUpdated().isOlderThan(WDTDate.MILLIS_PER_MINUTE));

        // The next plain refresh tries again.
        feed.refresh(false);
        await(() -> feed.responses == 2);
    }
}
