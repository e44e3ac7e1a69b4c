/*
 * Wraps one ApptimizeVar reference in a final field so it can be passed as a single object.
 */
package com.apptimize;

/** Carries a dynamic variable to the task that registers it. */
final class VariableHolder {
    final ApptimizeVar apptimizeVar;

    VariableHolder(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }
}
