/*
 * Every operation holds the queue's own monitor, so add and drain never interleave.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Thread-safe bounded queue of items waiting to be sent; when full, the oldest item is dropped. */
class PendingQueue<T> {
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<T>();

    PendingQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // Adds first, then trims. With capacity 2 and items [a,b], adding c gives [a,b,c] and then
        // removes a, leaving [b,c]. A capacity of 0 or less drops every item right after it is
        // added.
        items.add(item);
        if (items.size() > capacity) {
            items.removeFirst();
        }
    }

    /** Hands over the queued items, oldest first, and empties the queue. */
    synchronized List<T> drain() {
        // Copies before clearing, so the caller owns the returned list. An empty queue yields an
        // empty list, never null.
        List<T> drained = new ArrayList<T>(items);
        items.clear();
        return drained;
    }
}
