/*
 * Wraps itself in a registration action and runs it through the scheduler's guarded runner under
 * the sync tag. The new results are kept as a field but run never reads it.
 */
package com.apptimize;

class MetaDataRegistrationTask extends Task {

    final SyncManager syncManager;
    final ResultsV3 newResultsV3;

    MetaDataRegistrationTask(SyncManager syncManager, ResultsV3 newResultsV3) {
        this.syncManager = syncManager;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        Scheduler.runSafely(SyncManager.TAG, new RegistrationAction(this));
    }

}
