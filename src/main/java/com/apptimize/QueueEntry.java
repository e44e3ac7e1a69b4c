/*
 * Pairs a Task with the TaskScheduler that queued it and a volatile done flag that other threads
 * see as soon as it is written.
 */
package com.apptimize;

/** A task in TaskScheduler's worker queue. */
final class QueueEntry {
    final TaskScheduler owner;
    final Task task;
    volatile boolean done = false;

    QueueEntry(TaskScheduler owner, Task task) {
        this.owner = owner;
        this.task = task;
    }
}
