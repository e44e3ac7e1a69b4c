/*
 * A Task that passes the registration task's new results to every listener of its SyncManager,
 * along with whether that manager is overridden.
 */
package com.apptimize;

/** Hands the results an apply published to SyncManager's listeners. */
class RegistrationAction extends Task {
    private final MetaDataRegistrationTask task;

    RegistrationAction(MetaDataRegistrationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Read once before the loop, so every listener is given the same flag.
        boolean changed = task.syncManager.isOverridden();
        for (Listener listener : task.syncManager.listeners) {
            listener.onResultsPublished(changed, task.newResultsV3);
        }
    }
}
