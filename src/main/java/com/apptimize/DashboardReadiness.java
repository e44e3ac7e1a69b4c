/*
 * A one-way static flag: notifyReady sets it, and nothing in this class clears it.
 */
package com.apptimize;

/** Holds whether the dashboard has declared the live session ready since the SDK started. */
final class DashboardReadiness {
    private static volatile boolean ready = false;

    private DashboardReadiness() {
    }

    static void notifyReady() {
        ready = true;
    }
}
