/*
 * Forwards SyncManager callbacks to the Store by posting each one as its own async task, so none
 * of the Store's work runs on the calling thread. Snapshot changes go to reconcile with both the
 * old and new snapshot, published results go to onResultsPublished, and fire() becomes
 * notifyExperimentsProcessed.
 */
package com.apptimize;

/**
 * The Store's listener on SyncManager: new snapshots become enroll/unenroll callbacks, new results are taken in.
 * SyncManager calls it on its pool threads; the Store's part runs as a TaskScheduler task, whose end runs the
 * notifications the Store deferred.
 */
final class StoreSyncListener implements Listener {
    final Store store;

    StoreSyncListener(Store store) {
        this.store = store;
    }

    @Override
    public void fire() {
        TaskScheduler.postAsync(new Task() {
            @Override
            public void run() {
                store.notifyExperimentsProcessed();
            }
        });
    }

    @Override
    public void onSnapshotChanged(final ExperimentSnapshot from, final ExperimentSnapshot to) {
        // from and to are captured as finals, so the posted task reconciles exactly the pair
        // passed to this call, even if further changes arrive before it runs.
        TaskScheduler.postAsync(new Task() {
            @Override
            public void run() {
                store.reconcile(from, to);
            }
        });
    }

    @Override
    public void onResultsPublished(final boolean changed, final ResultsV3 results) {
        TaskScheduler.postAsync(new Task() {
            @Override
            public void run() {
                store.onResultsPublished(changed, results);
            }
        });
    }
}
