/*
 * Unless the static call guard says to skip at VERBOSE for this id, hands the task's
 * customerUserId to the static manager's setPushToken. When there is no manager yet, it does
 * nothing.
 */
package com.apptimize;

/** Applies a new customer user id to the running SDK. */
final class CustomerIdUpdate extends Task {
    final SetCustomerUserIdTask task;

    CustomerIdUpdate(SetCustomerUserIdTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (Apptimize.callGuard != null && Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, task.customerUserId)) {
            return;
        }
        ApptimizeImpl manager = Apptimize.manager;
        if (manager != null) {
            manager.setPushToken(task.customerUserId);
        }
    }
}
