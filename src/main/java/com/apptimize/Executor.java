/*
 * Pairs a Clock with a named thread pool built at construction. currentTime reads the clock, and
 * execute forwards a task to whichever ExecutorService is passed, not to this executor's own pool.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/** One of the SDK's executors: a worker pool started with the SDK, the time its work sees, and hand-off of tasks to a pool. */
final class Executor {
    private final Clock clock;
    private final Pool pool;

    Executor(String name, Clock clock) {
        this.clock = clock;
        // The pool is built here, but its threads start only when Pool.start is called or a task
        // arrives.
        this.pool = new Pool(Scheduler.newThreadPool(name, null, new PoolThreadFactory()));
    }

    Pool getThreadPool() {
        return pool;
    }

    /** Wall-clock time in ms. */
    long currentTime() {
        return clock.wallTimeMillis();
    }

    void execute(ExecutorService target, Task task) {
        target.execute(task);
    }

    /** The executor's worker threads. */
    static final class Pool {
        final ThreadPoolExecutor threads;

        Pool(ThreadPoolExecutor threads) {
            this.threads = threads;
        }

        /** Starts the worker threads now rather than on the first task. */
        void start() {
            threads.prestartAllCoreThreads();
        }
    }
}
