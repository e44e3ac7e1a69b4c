/*
 * Passes each signed delta straight to Store.adjustPendingCount. It keeps no count of its own.
 */
package com.apptimize;

/** Counter callback that a CounterRegistry adjusts (+1/-1); it forwards to the Store's pending count. */
final class PendingCounter {
    final Store store;

    PendingCounter(Store store) {
        this.store = store;
    }

    void adjust(int delta) {
        store.adjustPendingCount(delta);
    }
}
