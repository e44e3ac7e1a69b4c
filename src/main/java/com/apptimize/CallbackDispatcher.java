/*
 * Task that takes the waiting tasks for one request id out of the cache's callbacksById and runs
 * them in list order on the current thread.
 */
package com.apptimize;

import java.util.List;

/** Runs the tasks that waited for an ImageCache request to finish. */
class CallbackDispatcher extends Task {
    private final ImageCache imageCache;
    private final int requestId;

    CallbackDispatcher(ImageCache imageCache, int requestId) {
        this.imageCache = imageCache;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // The list is removed before it runs, so one request's callbacks run only once; an unknown
        // id gives null and nothing runs.
        List<Task> tasks = imageCache.callbacksById.remove(requestId);
        if (tasks != null) {
            for (Task task : tasks) {
                task.run();
            }
        }
    }
}
