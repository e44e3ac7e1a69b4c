/*
 * Task that keeps a SyncManager and, when run, runs a ListenerNotifyTask built from itself through
 * Scheduler.runSafely under SyncManager's tag.
 */
package com.apptimize;

/** Pool task that has SyncManager's listeners fired (ListenerNotifyTask) under SyncManager's tag. */
class ListenerHolder extends Task {
    final SyncManager owner;

    ListenerHolder(SyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Scheduler.runSafely(SyncManager.TAG, new ListenerNotifyTask(this));
    }
}
