/*
 * A task that writes one trace line with the Store's tag and the ids enrolled at the moment it
 * runs, not when it was created.
 */
package com.apptimize;

/** Completion of the Store's evaluation at start or after forced variants changed: traces it. */
final class EvaluationTraceTask extends Task {
    final Store store;

    EvaluationTraceTask(Store store) {
        this.store = store;
    }

    @Override
    public void run() {
        Console.trace(Store.TAG + " evaluated " + store.enrolledIds());
    }
}
