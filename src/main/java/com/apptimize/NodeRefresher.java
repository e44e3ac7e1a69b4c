/*
 * Posts a NodeRefreshTask for the given node to the injected executor. The refresh itself happens
 * in that task.
 */
package com.apptimize;

/** Refreshes view nodes on the main thread (a new snapshot reaches the view tree). */
class NodeRefresher {
    private final TaskExecutor executor;

    NodeRefresher(TaskExecutor executor) {
        this.executor = executor;
    }

    void schedule(ViewNode node) {
        executor.post(new NodeRefreshTask(this, node));
    }
}
