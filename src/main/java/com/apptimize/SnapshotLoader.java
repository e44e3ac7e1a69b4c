/*
 * Reads the stored source under MetaDataStore.KEY and wraps it in a snapshot whose maps, sets and
 * list are all new and empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** Builds the snapshot of the meta data stored in a database when it cannot be applied: its source, nothing enrolled. */
final class SnapshotLoader {
    private SnapshotLoader() {
    }

    static ExperimentSnapshot load(DatabaseHelper db, Config config) {
        ConfigSource source = MetaDataStore.read(db, config, MetaDataStore.KEY);
        if (source == null) {
            // No stored source means no snapshot, so callers must handle null.
            return null;
        }
        return new ExperimentSnapshot(source, new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashSet<>(), new HashSet<>(), new ArrayList<>());
    }
}
