/*
 * A single-method interface that takes PendingCounter objects to register.
 */
package com.apptimize;

/** A registry that adjusts the counters registered with it. */
interface CounterRegistry {
    void register(PendingCounter counter);
}
