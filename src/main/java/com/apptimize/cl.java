package com.apptimize;

/** Completion of the Store's evaluation at start or after forced variants changed: traces it. */
final class cl extends Task {
    final Store store;

    cl(Store store) {
        this.store = store;
    }

    @Override
    public void run() {
        Console.trace(Store.TAG + " evaluated " + store.a());
    }
}
