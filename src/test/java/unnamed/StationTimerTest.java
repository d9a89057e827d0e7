/*
 * Checks StationTimer against the app's foreground state, which WDTApplicationStateService stands
 * for: creating it is foreground, destroying it is background. Timers are observed through
 * counters, with ticks() comparing a counter before and after 300 ms of real time while the main
 * looper keeps being idled. The first test pauses, resumes and cancels one timer at a time, then
 * sends the app to the background and back. The second test passes false as the last constructor
 * argument and checks that the task runs off the main thread.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valteno.android.common.application.TestApplication;
import com.valteno.android.common.application.WDTApplicationStateService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubhost.AppRunner;

/** StationTimer ticks only in the foreground; pause, resume and cancel act on one timer alone. */
@RunWith(AppRunner.class)
@Config(application = TestApplication.class)
public class StationTimerTest {
    private static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Spins for real time, idling the main looper each pass so that ticks posted to it run;
        // the final idle runs anything posted just before the end.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        // Up to 200 rounds of 10 ms, about 2 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            run(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs for a while and tells whether the counter moved meanwhile. */
    private static boolean ticks(AtomicInteger counter) {
        // The first 100 ms lets work already under way finish, so a tick queued just before a
        // pause is not counted as movement.
        run(100);
        int before = counter.get();
        run(300);
        return counter.get() != before;
    }

    @Test
    public void pauseResumeAndCancelActOnEachTimerAlone() {
        // The state service is created when the app enters the foreground.
        ServiceController<WDTApplicationStateService> state = Robolectric.buildService(WDTApplicationStateService.class).create();
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        StationTimer firstTimer = new StationTimer(first::incrementAndGet, 50, 0, true);
        StationTimer secondTimer = new StationTimer(second::incrementAndGet, 50, 0, true);
        // Each counter past 1 shows both timers have ticked repeatedly.
        await(() -> first.get() > 1 && second.get() > 1);

        firstTimer.pause();
        assertFalse(ticks(first));
        assertTrue(ticks(second));
        firstTimer.resume();
        assertTrue(ticks(first));

        secondTimer.cancel();
        assertFalse(ticks(second));
        assertTrue(ticks(first));

        // Background stops the first timer, foreground starts it again; the cancelled one stays off.
        state.destroy();
        assertFalse(ticks(first));
        // A new service brings the app back to the foreground; only the cancelled timer must stay
        // still.
        Robolectric.buildService(WDTApplicationStateService.class).create();
        assertTrue(ticks(first));
        assertFalse(ticks(second));
    }

    @Test
    public void timerOffTheMainThreadRunsItsTask() {
        Robolectric.buildService(WDTApplicationStateService.class).create();
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        StationTimer timer = new StationTimer(() -> ranOn.set(Thread.currentThread()), 50, 0, false);
        await(() -> ranOn.get() != null);
        // The task must have run on a thread other than the main looper's.
        assertNotEquals(Looper.getMainLooper().getThread(), ranOn.get());
        // Cancelled so the timer does not keep running after the test.
        timer.cancel();
    }
}
