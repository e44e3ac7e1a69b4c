/*
 * Plain mutable statics, all off by default; setup sets fileLogging from the options.
 */
package com.apptimize;

/** Diagnostic switches: the debug file log, performance logging and setter tracing. */
class Settings {
    static boolean fileLogging = false;
    static boolean forcePerformanceLogging = false;
    static boolean tracingEnabled = false;
}
