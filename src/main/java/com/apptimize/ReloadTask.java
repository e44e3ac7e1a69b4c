/*
 * Passes the assignment data, URL hash, etag and force flag to the store's trackEvent in one call,
 * made when the task runs.
 */
package com.apptimize;

class ReloadTask extends Task {

    final ExperimentAssignment metaData;
    final String urlHash;
    final String etag;
    final boolean force;
    final Store store;

    ReloadTask(Store store, ExperimentAssignment metaData, String urlHash, String etag, boolean force) {
        this.store = store;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        store.trackEvent(metaData, urlHash, etag, force);
    }

}
