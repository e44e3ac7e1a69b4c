/*
 * Task that writes one flag's value into a shared AtomicBoolean. It returns early when the call
 * guard skips the name, and it leaves the value untouched when no manager is running.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/** Reads a feature flag by name from the running SDK into the caller's value (false when unknown). */
final class BooleanAssignTask extends Task {
    final BooleanVariableValue owner;
    final AtomicBoolean value;

    BooleanAssignTask(BooleanVariableValue owner, AtomicBoolean value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (Apptimize.callGuard != null && Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, owner.name)) {
            return;
        }
        ApptimizeImpl manager = Apptimize.manager;
        if (manager != null) {
            // Boolean.TRUE.equals makes a missing name or any non-Boolean value false; for
            // example, a stored string "true" gives false.
            value.set(Boolean.TRUE.equals(manager.getStore().getFlags().get(owner.name)));
        }
    }
}
