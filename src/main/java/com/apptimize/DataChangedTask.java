/*
 * Calls reevaluate on the Store with two empty, immutable maps, so no entries are passed in either
 * one.
 */
package com.apptimize;

import java.util.Collections;

/** Told by the DataManager that its data changed: the Store evaluates its experiments again. */
final class DataChangedTask extends Task {
    final Store store;

    DataChangedTask(Store store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.reevaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
