/*
 * Posts a NodeUpdateTask for the given node to the injected executor. The update itself happens in
 * that task.
 */
package com.apptimize;

/** Reloads view nodes' children on the main thread (the view tree changed). */
class NodeUpdater {
    private final TaskExecutor executor;

    NodeUpdater(TaskExecutor executor) {
        this.executor = executor;
    }

    void schedule(ViewNode node) {
        executor.post(new NodeUpdateTask(this, node));
    }
}
