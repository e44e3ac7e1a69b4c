/*
 * An immutable pair of a dynamic variable and a value, set once in the constructor and read
 * through final fields.
 */
package com.apptimize;

/** Carries a dynamic variable and its value to the task that puts it in the facade's table. */
final class DynVarHolder {
    final ApptimizeVar dynVar;
    final Object value;

    DynVarHolder(ApptimizeVar dynVar, Object value) {
        this.dynVar = dynVar;
        this.value = value;
    }
}
