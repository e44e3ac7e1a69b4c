/*
 * Holds two experiment snapshots, a callback for another process and the sync manager. On run, it
 * wraps itself in a deferred action and hands that action to the scheduler's guarded runner under
 * the sync tag.
 */
package com.apptimize;

class ForwardDispatchTask extends Task {

    final ExperimentSnapshot from;
    final ExperimentSnapshot to;
    final OtherProcessCallback onOtherProcess;
    final SyncManager syncManager;

    ForwardDispatchTask(SyncManager syncManager, ExperimentSnapshot from, ExperimentSnapshot to, OtherProcessCallback onOtherProcess) {
        this.syncManager = syncManager;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        Scheduler.runSafely(SyncManager.TAG, new DeferredAction(this));
    }

}
