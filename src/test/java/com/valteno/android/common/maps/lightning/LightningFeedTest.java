/*
 * Tests that LightningFeed, given a map tile and a limit, delivers that tile's strikes to its
 * observers. No more strikes than the limit are passed on, and the observer runs on the main
 * looper. The result is stamped with the time it was generated, which must fall within the test's
 * own run.
 */
package com.valteno.android.common.maps.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import unnamed.TileCoordinate;
import unnamed.TileKey;
import unnamed.ZoomLevel;

import stubhost.AppRunner;

@RunWith(AppRunner.class)
@Config(application = android.app.Application.class)
public class LightningFeedTest {

    @Test
    public void deliversTheTilesStrikesUpToTheLimitOnTheMainThread() throws Exception {
        // Tile 14/25 at zoom 6 holds three strikes of stubs/data/lightning_strikes.csv.
        LightningFeed feed = new LightningFeed();
        feed.setTile(TileKey.of(TileCoordinate.of(14, 25), ZoomLevel.fromDouble(6.0)));
        // The tile holds three strikes, so a limit of 2 must cut the set down to two.
        feed.setLimit(2);
        // Slot 0 holds the delivered set and slot 1 the looper the observer ran on. An array lets
        // the lambda write both.
        final Object[] delivered = new Object[2];
        feed.addObserver((observable, data) -> {
            delivered[0] = data;
            delivered[1] = Looper.myLooper();
        });
        // This time is taken before refresh, so the generated time can be bounded from both sides.
        long before = System.currentTimeMillis();

        feed.refresh(false);
        // Polls up to 200 times at 25 ms, about five seconds, and runs queued main-looper work on
        // each pass so the delivery can happen.
        for (int i = 0; i < 200 && delivered[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Strikes parsed with their own places and times stay distinct in the set.
        assertEquals(2, ((Set<?>) delivered[0]).size());
        assertEquals(Looper.getMainLooper(), delivered[1]);
        long generated = feed.getLastResult().getGeneratedTime();
        assertTrue(generated >= before && generated <= System.currentTimeMillis());
    }
}
