/*
 * Replaces a CallStackChecker's stackCache with a fresh ThreadLocal when run, so no thread reads
 * its previously cached stack array.
 */
package com.apptimize;

/** Drops a CallStackChecker's cached stacks, on every thread, when the Config ends stack caching. */
final class StackCacheListener implements Runnable {
    final CallStackChecker checker;

    StackCacheListener(CallStackChecker checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        checker.stackCache = new ThreadLocal<StackTraceElement[]>();
    }
}
