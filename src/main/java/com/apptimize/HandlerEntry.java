/*
 * Pairs a task with a completion flag.
 */
package com.apptimize;

/** A task handed to the looper thread; its caller waits on this entry until it is done. */
final class HandlerEntry {
    final Task task;
    /**
     * Plain field starting at false; other threads only see it change if they synchronize on the
     * entry.
     */
    boolean done = false;

    HandlerEntry(Task task) {
        this.task = task;
    }
}
