/*
 * Hands work to the main thread or to the AsyncTask pool. The main-thread helpers share one
 * Handler on the main looper, which is made on first use.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    private static Handler mainHandler = null;

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this returns. From any other thread
        // it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        // Always queued, even on the main thread, so it never runs inside this call.
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    // Runs the task on the shared pool, so that tasks do not wait for one another.
    @SuppressWarnings("unchecked")
    public static void executeAsyncTask(AsyncTask task, Object... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
