package com.apptimize;

/** Completion of the Store's re-evaluation after an attribute change: traces the change that caused it. */
final class cm extends Task {
    final Store store;
    final String key;

    cm(Store store, String key) {
        this.store = store;
        this.key = key;
    }

    @Override
    public void run() {
        Console.trace(Store.TAG + " re-evaluated " + key + " " + store.a());
    }
}
