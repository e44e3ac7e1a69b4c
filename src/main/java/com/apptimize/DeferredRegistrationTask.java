/*
 * Wraps this task in a send-queue action and runs it through the scheduler's guarded runner under
 * the store's tag.
 */
package com.apptimize;

class DeferredRegistrationTask extends Task {

    final Store store;

    DeferredRegistrationTask(Store store) {
        this.store = store;
    }

    @Override
    public void run() {
        Scheduler.runSafely(Store.TAG, new SendQueueAction(this));
    }

}
