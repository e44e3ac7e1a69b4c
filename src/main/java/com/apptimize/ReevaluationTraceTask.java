/*
 * A Task that, when run, writes one trace line with the store's tag, the changed key and the
 * store's enrolled ids as they are at that moment.
 */
package com.apptimize;

/** Completion of the Store's re-evaluation after an attribute change: traces the change that caused it. */
final class ReevaluationTraceTask extends Task {
    final Store store;
    final String key;

    ReevaluationTraceTask(Store store, String key) {
        this.store = store;
        this.key = key;
    }

    @Override
    public void run() {
        Console.trace(Store.TAG + " re-evaluated " + key + " " + store.enrolledIds());
    }
}
