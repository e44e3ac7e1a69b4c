/*
 * Starts the entry store manager and waits up to one second on a latch. It then clears the
 * manager's latch reference if that reference still points at this latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchAwaitTask extends Task {

    final EntryStoreManager manager;
    final CountDownLatch latch;

    LatchAwaitTask(EntryStoreManager manager, CountDownLatch latch) {
        this.manager = manager;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            manager.ensureStarted();

            latch.await(1, TimeUnit.SECONDS);

            // compareAndSet leaves a newer latch in place. This line also runs when the wait timed
            // out.
            manager.getLatchRef().compareAndSet(latch, null);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt status. In this case the latch reference is left as
            // it was.
            Thread.currentThread().interrupt();
        }
    }

}
