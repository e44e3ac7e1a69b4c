/*
 * Counts completions down on an AtomicInteger. The completion that brings the count to zero runs
 * the task, unless a failure was seen and the mode is not FALLBACK.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts BatchFetcher's downloads down and runs the task after the last one; after a failure only in FALLBACK
 * mode (NORMAL leaves the config for the next fetch).
 */
class CountingCallback implements LoadResult {
    private final AtomicInteger counter;
    private final Task task;
    private final LoadMode mode;
    private volatile boolean failed;

    CountingCallback(BatchFetcher fetcher, AtomicInteger counter, Task task, LoadMode mode) {
        this.counter = counter;
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void onLoaded(String uri) {
        countDown();
    }

    @Override
    public void onFailed(String uri, Exception e) {
        Logger.warningForcedWithThrowable(DataManager.TAG, uri, e);
        // Set before counting down, so this callback's check at zero sees it.
        failed = true;
        countDown();
    }

    private void countDown() {
        // Only the call that takes the counter to exactly zero goes on. For example, with 3
        // downloads it is the third completion, whether it loaded or failed.
        if (counter.decrementAndGet() != 0) {
            return;
        }
        if (!failed || mode == LoadMode.FALLBACK) {
            task.run();
        }
    }
}
