/*
 * Starts the upload channel on demand, replays the owner's fallback queue into it and forwards
 * entries to the channel. hold and release bracket one upload with a latch kept in latchRef, which
 * a LatchAwaitTask waits on.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the entry pipeline: starts the upload channel, hands it the entries to add, and holds further entries
 * back (up to a second) while a batch is on its way to the server.
 */
final class EntryStoreManager {
    final BuilderOwner owner;
    private final UploadChannel channel;
    private final AtomicReference<CountDownLatch> latchRef = new AtomicReference<CountDownLatch>();

    EntryStoreManager(BuilderOwner owner, UploadChannel channel) {
        this.owner = owner;
        this.channel = channel;
    }

    void ensureStarted() {
        if (!channel.isRunning()) {
            channel.start();
        }
        // The replay happens on every call, even when the channel was already running.
        owner.fallbackQueue.replay(this);
    }

    void addEntry(AbstractEventBuilder<?, ?> builder, EntryStore store) {
        channel.handleEvent(builder, store);
    }

    AtomicReference<CountDownLatch> getLatchRef() {
        return latchRef;
    }

    /** A batch leaves for the server: entries added from now on wait until it is acknowledged (or 1 s). */
    void hold() {
        CountDownLatch latch = new CountDownLatch(1);
        // compareAndSet lets only the first hold install a latch and start the waiting task. Later
        // holds do nothing while a latch is in place.
        if (latchRef.compareAndSet(null, latch)) {
            owner.execute(new LatchAwaitTask(this, latch));
        }
    }

    /** The batch reached the server: entries flow again. */
    void release() {
        CountDownLatch latch = latchRef.get();
        if (latch != null) {
            // release counts the latch down but leaves it in latchRef, so hold installs a new
            // latch only once latchRef is null again.
            latch.countDown();
        }
    }
}
