/*
 * Runs on the worker thread: it records the thread's id, marks the scheduler running, releases the
 * latch and then drains the queue.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Body of TaskScheduler's worker thread: marks it running, then drains the task queue. */
final class WorkerRunnable implements Runnable {
    final TaskScheduler scheduler;
    final CountDownLatch started;

    WorkerRunnable(TaskScheduler scheduler, CountDownLatch started) {
        this.scheduler = scheduler;
        this.started = started;
    }

    @Override
    public void run() {
        // Both fields are set before countDown, so a thread returning from await on the latch sees
        // them.
        scheduler.workerThreadId = Thread.currentThread().getId();
        scheduler.running = true;
        // getInstance() waits on this latch while it holds the scheduler's lock
        started.countDown();
        scheduler.drainQueue();
    }
}
