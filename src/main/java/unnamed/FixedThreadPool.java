/*
 * A thread pool with a fixed number of threads and an unbounded first-in, first-out queue of
 * waiting tasks.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FixedThreadPool extends ThreadPoolExecutor
{
    public FixedThreadPool(int maxThreads)
    {
        // Core and maximum sizes both equal maxThreads, so extra tasks wait in the queue instead
        // of adding threads.
        super(maxThreads, maxThreads, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE));
    }

    public void enqueue(Runnable request)
    {
        execute(request);
    }

    /**
     * These setters are no-ops, so the size set in the constructor cannot change.
     */
    @Override
    public final void setCorePoolSize(int corePoolSize) {}

    @Override
    public final void setMaximumPoolSize(int maximumPoolSize) {}
}
