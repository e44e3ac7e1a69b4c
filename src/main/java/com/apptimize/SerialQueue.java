/*
 * enqueue adds a task under the lock and submits one drain if none is active; the drain polls
 * until the queue is empty and clears running in that same locked step, so a task added at that
 * moment starts a new drain rather than waiting forever.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;

/** A serial queue: runs its tasks one after the other, in order, on the given executor. */
final class SerialQueue {
    private final ExecutorService executor;
    private final ArrayDeque<Task> tasks = new ArrayDeque<Task>();
    private boolean running = false;

    SerialQueue(ExecutorService executor) {
        this.executor = executor;
    }

    synchronized void enqueue(Task task) {
        tasks.add(task);
        if (!running) {
            running = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            });
        }
    }

    private void drain() {
        while (true) {
            Task task;
            synchronized (this) {
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            // Run outside the lock so enqueue never waits on a task, and through runSafely so a
            // throwing task cannot end the drain with running still true.
            Scheduler.runSafely(Store.TAG, task);
        }
    }
}
