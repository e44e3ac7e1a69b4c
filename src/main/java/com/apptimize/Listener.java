/*
 * Callback contract with three notifications: a plain refresh, a change from one
 * ExperimentSnapshot to another, and a ResultsV3 publication flagged by whether it came from a
 * local config.
 */
package com.apptimize;

/** What SyncManager tells the Store: a refresh, a new snapshot, and newly published results. */
interface Listener {
    void fire();

    void onSnapshotChanged(ExperimentSnapshot from, ExperimentSnapshot to);

    /** changed: the results come from a local (preview) config, not a server version. */
    void onResultsPublished(boolean changed, ResultsV3 results);
}
