package com.apptimize;

/** Holds whether the dashboard has declared the live session ready since the SDK started. */
final class NAnalyticsTrackerHolder {
    private static volatile boolean ready = false;

    private NAnalyticsTrackerHolder() {
    }

    static void notifyReady() {
        ready = true;
    }
}
