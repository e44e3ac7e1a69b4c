/*
 * Posts a customer id update built around this task for async execution, so the work happens after
 * run returns.
 */
package com.apptimize;

final class SetCustomerUserIdTask extends Task {

    final String customerUserId;

    SetCustomerUserIdTask(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    @Override
    public void run() {
        TaskScheduler.postAsync(new CustomerIdUpdate(this));
    }

}
