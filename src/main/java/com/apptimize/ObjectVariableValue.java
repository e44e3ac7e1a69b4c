/*
 * Provides an object variable's value by running a scheduled assign task on a holder seeded with
 * the default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVariableValue extends TaggedProvider {

    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    ObjectVariableValue(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object get() {
        // If the task leaves the holder untouched, the default is returned, which may be null.
        final AtomicReference<Object> value = new AtomicReference<Object>(defaultValue);
        TaskScheduler.execute(new ObjectAssignTask(this, value));
        return value.get();
    }
}
