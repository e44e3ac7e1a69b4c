/*
 * Thread factory for the SDK pool that marks every thread as a daemon.
 */
package com.apptimize;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads for the SDK's shared pool, so the pool never keeps the app's process alive. */
class PoolThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        // Names are TAG followed by a counter starting at 1. The counter is incremented
        // atomically, so threads created at the same time still get distinct numbers.
        Thread thread = new Thread(runnable, ThreadPools.TAG + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
