/*
 * A task that, when run, passes the change from task.from to task.to to every listener of the
 * task's SyncManager, in the order the listeners are stored.
 */
package com.apptimize;

/** Hands a snapshot change to SyncManager's listeners. */
class DeferredAction extends Task {
    private final ForwardDispatchTask task;

    DeferredAction(ForwardDispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (Listener listener : task.syncManager.listeners) {
            listener.onSnapshotChanged(task.from, task.to);
        }
    }
}
