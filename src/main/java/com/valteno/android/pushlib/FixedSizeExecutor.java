/*
 * A thread pool whose core and maximum sizes are both fixed at construction; the final, empty
 * setters leave the size unchanged.
 */
package com.valteno.android.pushlib;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Constrain ability to change thread pool settings
class FixedSizeExecutor extends ThreadPoolExecutor {
    public FixedSizeExecutor(int size) {
        // Extra tasks wait in the queue rather than starting extra threads.
        super(size, size, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE));
    }

    @Override public final void setCorePoolSize(int size) { }

    @Override public final void setMaximumPoolSize(int size) { }
}
