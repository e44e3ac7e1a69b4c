package com.apptimize;

/** Counter callback that an sx registry adjusts (+1/-1); it forwards to the Store's pending count. */
final class f2 {
    final Store store;

    f2(Store store) {
        this.store = store;
    }

    void a(int delta) {
        store.adjustPendingCount(delta);
    }
}
