/*
 * Holds a static boolean, with no instances.
 */
package com.apptimize;

/** Opaque flow flag of the screenshot code (always false). */
final class FlowState {
    /**
     * Starts false as a static default.
     */
    static boolean toggle;

    private FlowState() {
    }
}
