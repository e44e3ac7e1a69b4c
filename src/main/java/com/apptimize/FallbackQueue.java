/*
 * Buffers entries with their target stores under the instance lock until replay passes them to an
 * EntryStoreManager in order of arrival.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Entries made while the SDK's hub is off; they go to their store once the hub is on and the pipeline runs. */
final class FallbackQueue {
    /**
     * Parallel to stores: index i of both lists describes the same entry, so the two lists are
     * always added to and cleared together.
     */
    private final List<AbstractEventBuilder> builders = new ArrayList<AbstractEventBuilder>();
    private final List<EntryStore> stores = new ArrayList<EntryStore>();

    synchronized void enqueue(String tag, AbstractEventBuilder builder, EntryStore store) {
        Logger.debugLocal(tag, String.valueOf(builder.getName()));
        builders.add(builder);
        stores.add(store);
    }

    /** Hands the waiting entries to the manager, oldest first. */
    void replay(EntryStoreManager manager) {
        List<AbstractEventBuilder> waitingBuilders;
        List<EntryStore> waitingStores;
        // The lists are copied and emptied under the lock, and addEntry then runs outside it.
        // Entries enqueued during a replay wait for the next replay and are not lost.
        synchronized (this) {
            waitingBuilders = new ArrayList<AbstractEventBuilder>(builders);
            waitingStores = new ArrayList<EntryStore>(stores);
            builders.clear();
            stores.clear();
        }
        for (int i = 0; i < waitingBuilders.size(); i++) {
            manager.addEntry(waitingBuilders.get(i), waitingStores.get(i));
        }
    }
}
