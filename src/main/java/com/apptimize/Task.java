/*
 * Base type for SDK work units: subclasses implement run, and being a Runnable lets TaskExecutor
 * post them to a Handler.
 */
package com.apptimize;

/** A unit of SDK work, run by TaskScheduler, an executor or a Handler. */
public abstract class Task implements Runnable {
    // Flow guards of the SDK's control flow; they stay false.
    static boolean flowToggle = false;
    static boolean flag = false;
    static boolean enabled = false;
    static boolean loopGuard = false;

    @Override
    public abstract void run();
}
