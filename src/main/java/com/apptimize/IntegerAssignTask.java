/*
 * Looks up an integer variable on the current SDK manager and stores it in a shared AtomicInteger,
 * so the value is visible to another thread.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/** Reads an integer dynamic variable by name from the running SDK into the caller's value. */
final class IntegerAssignTask extends Task {
    final IntegerVariableValue owner;
    final AtomicInteger value;

    IntegerAssignTask(IntegerVariableValue owner, AtomicInteger value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        // When the call guard says to skip, the value is left as it was.
        if (Apptimize.callGuard != null && Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, owner.varName)) {
            return;
        }
        ApptimizeImpl manager = Apptimize.manager;
        // Without a set-up SDK the value is also left untouched.
        if (manager != null) {
            Integer result = manager.getVariableValue(ApptimizeVar.createInteger(owner.varName, owner.defaultValue));
            // A null lookup result falls back to the variable's default value.
            value.set(result != null ? result : owner.defaultValue);
        }
    }
}
