/*
 * Provides an integer variable's value by running a scheduled assign task against a holder seeded
 * with the default value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntegerVariableValue extends TaggedProvider<Integer> {

    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntegerVariableValue(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        // The default is returned unless the task overwrites the holder.
        final AtomicInteger value = new AtomicInteger(defaultValue);
        TaskScheduler.execute(new IntegerAssignTask(this, value));
        return value.get();
    }
}
