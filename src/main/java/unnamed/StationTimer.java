package unnamed;

import android.os.Handler;

import com.valteno.android.common.application.AppStateListener;
import com.valteno.android.common.application.WDTApplicationStateService;
import com.valteno.android.common.application.WDTBaseApplication;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Posts a task at a fixed period while the application is in the foreground.
 * 
 * Method runTask is called after every elapsed period is reached.
 */
public class StationTimer implements AppStateListener {

	private Runnable tick = new Runnable() {
		@Override
		public void run() {

			runTask();
		}
	};
	/**
	 * Shared by every StationTimer; each timer cancels only its own future.
	 */
	private static ScheduledExecutorService executor;
	private ScheduledFuture future;

	private long initialDelay;
	private long period;

	private boolean mainThread;
	private boolean paused;
	private long nextRunTime;
	private Runnable task;

	/**
	 * Both intervals are in milliseconds. Construction registers for app-state changes and starts
	 * the schedule immediately.
	 */
	public StationTimer(Runnable task, long period,
			long initialDelay, boolean mainThread) {

		init(task, period, initialDelay, mainThread);
	}

	/**
	 * Setup internal variables
	 */
	private void init(Runnable task, long period,
			long initialDelay, boolean mainThread) {

		this.task = task;
		this.initialDelay = initialDelay;
		this.period = period;
		this.mainThread = mainThread;

		this.nextRunTime = 0;

		WDTApplicationStateService.addListener(this);
		schedule();
	}

	public void runTask() {

		WDTBaseApplication app = WDTBaseApplication.getInstance();
		if (app.isInForeground()) {

			try {
				// A main-thread timer posts the task to the main Handler; any other runs it here,
				// on the calling (executor) thread.
				if ((!paused) && (task != null)) {
					if (mainThread) {
						Handler handler = ThreadUtils.getMainHandler();
						handler.post(task);
					} else {
						task.run();
					}

					scheduleNextRun();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Pause processing.
	 */
	public void pause() {

		paused = true;
		cancelTask();
	}

	/**
	 * Stops this timer for good. Only its own schedule is cancelled: the shared executor keeps
	 * running the other timers, and without a task a later resume posts nothing.
	 */
	public void cancel() {

		paused = true;
		task = null;
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}

	public void resume() {

		paused = false;

		schedule();

		// Runs at once only if the recorded due time is already strictly in the past.
		if (isDue()) {
			runTask();
		}
	}

	/**
	 * Schedule timer.
	 */
	private void schedule() {

		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}

		// A non-null future means a schedule is already active, so no second one is added.
		if (future == null && task != null) {
			future = executor.scheduleAtFixedRate(tick, initialDelay, period,
					TimeUnit.MILLISECONDS);
			scheduleInitialRun();
		}
	}

	private void cancelTask() {

		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}

	/**
	 * Called when the application moves into the foreground or the background.
	 */
	@Override
	public void onAppForeground() {

		resume();
	}

	@Override
	public void onAppBackground() {

		pause();
	}

	/**
	 * The first run is due once the initial delay has passed.
	 */
	private void scheduleInitialRun() {

		nextRunTime = System.currentTimeMillis() + initialDelay;
	}

	private void scheduleNextRun() {

		nextRunTime = System.currentTimeMillis() + period;
	}

	private boolean isDue() {

		return (nextRunTime < System.currentTimeMillis());
	}
}
