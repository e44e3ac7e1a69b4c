/*
 * Provides a named boolean variable's value by letting a scheduled assign task fill a holder that
 * starts false.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariableValue extends TaggedProvider<Boolean> {

    final String name;
    final ApptimizeOptions options;

    BooleanVariableValue(String varName, ApptimizeOptions options) {
        this.name = varName;
        this.options = options;
    }

    @Override
    public Boolean get() {
        final AtomicBoolean value = new AtomicBoolean(false);
        TaskScheduler.execute(new BooleanAssignTask(this, value));
        // Reads the holder once execute returns, so it stays false if the task never sets it.
        return value.get();
    }
}
