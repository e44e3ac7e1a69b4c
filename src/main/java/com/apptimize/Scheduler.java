/*
 * Static helpers for running work: a catch-all runner for a single task and a factory for
 * fixed-size pools.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs tasks so that a failure is logged under the caller's tag instead of ending the thread. */
final class Scheduler {
    private Scheduler() {
    }

    static void runSafely(String tag, Task task) {
        try {
            task.run();
        } catch (Throwable t) {
            // Catching Throwable also stops Errors, so one failing task does not end a loop such
            // as SerialQueue's drain.
            Logger.errorForcedWithThrowable(tag, t.getClass().getName(), t);
        }
    }

    static ThreadPoolExecutor newThreadPool(String name, Integer maxThreads, ThreadFactory factory) {
        // With no cap given the size is the processor count, at least 2: one core gives 2 threads,
        // eight give 8.
        int size = maxThreads != null ? maxThreads : Math.max(2, Runtime.getRuntime().availableProcessors());
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        // Core threads also time out after 30 idle seconds, so an unused pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
