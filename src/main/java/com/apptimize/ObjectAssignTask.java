/*
 * A task that copies a dynamic variable's current value from the live manager into a shared
 * AtomicReference, so the caller can read it once the task has run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Reads a dynamic variable's value from the running SDK into the caller's value. */
final class ObjectAssignTask extends Task {
    final ObjectVariableValue owner;
    final AtomicReference<Object> value;

    ObjectAssignTask(ObjectVariableValue owner, AtomicReference<Object> value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // A call guard may veto the read; it is checked at verbose level with the variable's name.
        // When it does, the reference keeps its prior value.
        if (Apptimize.callGuard != null && Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, VariableHelper.getName(owner.apptimizeVar))) {
            return;
        }
        // Reads the manager once into a local so that it cannot turn null between the check and
        // the call. With no manager, the value is left as it was.
        ApptimizeImpl manager = Apptimize.manager;
        if (manager != null) {
            value.set(manager.getVariableValue(owner.apptimizeVar));
        }
    }
}
