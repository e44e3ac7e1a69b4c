/*
 * Keeps the handlers registered for the "update" event and hands each one to the executor every
 * time the binding goes from paused to resumed. Other event names are ignored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a FeatureFlagManager's handlers to its pause/resume: on each resume the UPDATE handlers run on the
 * main-thread executor.
 */
class LifecycleBinding {
    static final String UPDATE = "update";

    private final TaskExecutor executor;
    private final List<FlagUpdateHandler> updateHandlers = new ArrayList<FlagUpdateHandler>();
    /**
     * Starts false, so the first resume runs the handlers.
     */
    private boolean resumed;

    LifecycleBinding(FeatureFlagManager owner, TaskExecutor executor, Config config) {
        this.executor = executor;
    }

    synchronized void addHandler(String event, FlagUpdateHandler handler) {
        if (UPDATE.equals(event)) {
            updateHandlers.add(handler);
        }
    }

    synchronized void pause() {
        resumed = false;
    }

    synchronized void resume() {
        // A resume without a pause in between does nothing, so the handlers run once per
        // pause/resume cycle.
        if (resumed) {
            return;
        }
        resumed = true;
        // Submission happens under the lock, and handlers added afterwards run only from the next
        // resume on.
        for (FlagUpdateHandler handler : updateHandlers) {
            executor.execute(handler);
        }
    }
}
