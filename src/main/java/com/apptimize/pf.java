package com.apptimize;

/** The Store's listener on SyncManager: new snapshots become enroll/unenroll callbacks, new results are taken in. */
final class pf implements Listener {
    final Store store;

    pf(Store store) {
        this.store = store;
    }

    @Override
    public void fire() {
        store.notifyExperimentsProcessed();
    }

    @Override
    public void onSnapshotChanged(ExperimentSnapshot from, ExperimentSnapshot to) {
        store.reconcile(from, to);
    }

    @Override
    public void onResultsPublished(boolean changed, ResultsV3 results) {
        store.onResultsPublished(changed, results);
    }
}
