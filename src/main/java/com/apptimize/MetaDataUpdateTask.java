/*
 * Installs a new config source and recomputes experiment state from new assignment data, unless
 * the current state is already ahead. The order is fixed: read and compare the current source,
 * store the new one, compute and apply, then call the optional callback.
 */
package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask extends Task {

    final SyncManager syncManager;
    final ConfigSource newMetaMetaData;
    final ExperimentAssignment newMetaData;
    final int sequenceNumber;
    final ResultsV3 previousResultsV3;
    final Set variantsForced;
    final SessionState filterState;
    final Task completionCallback;

    MetaDataUpdateTask(SyncManager syncManager, int sequenceNumber, ConfigSource newMetaMetaData, ExperimentAssignment newMetaData, ResultsV3 previousResultsV3, Set variantsForced, SessionState filterState, Task completionCallback) {
        this.syncManager = syncManager;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        ConfigSource currentMetaMetaData = syncManager.currentState();

        // The update is dropped only when all of these hold: a current source exists, its node
        // generation is above this task's sequence number, and its origin is non-null and equals
        // the cache's current origin. For example, generation 5 with sequence 4 and the same
        // origin is skipped, while sequence 5 or 6 goes ahead.
        if (currentMetaMetaData != null && currentMetaMetaData.getNode().getGeneration() > sequenceNumber && currentMetaMetaData.getOrigin() != null && Cache.currentOrigin().equals(currentMetaMetaData.getOrigin())) {
            return;
        }

        // The new source is stored before computeAndApply is called, so the holder already holds
        // it during the compute.
        syncManager.stateHolder.set(newMetaMetaData);

        // The filter state passed on carries this task's sequence number as its revision.
        syncManager.computeAndApply(newMetaData, previousResultsV3, newMetaMetaData, variantsForced, filterState.withRevision(sequenceNumber));

        // Here the callback is optional, and a null callback is simply skipped.
        if (completionCallback != null) {
            completionCallback.run();
        }
    }
}
