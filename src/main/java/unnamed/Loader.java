package unnamed;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A load that can time out (CancelTask) and take queued refreshes (RefreshRunnable).
 */
public abstract class Loader {

	boolean running;
	Timer timer;
	/**
	 * Refreshes asked for but not yet run. It is atomic so any thread can count them.
	 */
	final AtomicInteger pendingRefreshes = new AtomicInteger();

	abstract boolean isCancelled();

	abstract void load();

	abstract void onTimedOut();
}
