/*
 * A task whose run only calls its scheduler's drainHandlerQueue, so the draining happens on
 * whatever thread runs the task.
 */
package com.apptimize;

/** Posted to the looper: runs the entries waiting in TaskScheduler's handler queue. */
final class DrainTask extends Task {
    final TaskScheduler scheduler;

    DrainTask(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.drainHandlerQueue();
    }
}
