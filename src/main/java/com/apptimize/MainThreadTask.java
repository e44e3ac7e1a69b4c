/*
 * Single-method callback, not a Runnable, for work passed to AppEnvironment.runOnMainThread.
 */
package com.apptimize;

/** Work handed to AppEnvironment.runOnMainThread. */
interface MainThreadTask {
    void run();
}
