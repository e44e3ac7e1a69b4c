/*
 * Logs each app call to a bound property's setter at local debug level. A fresh Throwable is
 * attached so the log shows the calling stack.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Traces the app's own setter calls on bound view properties (Settings.tracingEnabled). */
final class MethodTracer {
    private MethodTracer() {
    }

    static void trace(PropertyKey key, Method setter) {
        Logger.debugLocalWithThrowable(ViewBinder.TAG, "App set " + key.getName() + " via " + setter, new Throwable());
    }
}
