/*
 * A Task that, when run, makes the registration task's Store upload its results on the running
 * thread.
 */
package com.apptimize;

/** Sends the Store's pending results once the experiments have been processed. */
final class SendQueueAction extends Task {
    final DeferredRegistrationTask task;

    SendQueueAction(DeferredRegistrationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.store.uploadResults();
    }
}
