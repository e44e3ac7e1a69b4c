/*
 * Adapts a MainThreadTask to Runnable, catching every Throwable, errors included, and logging it
 * with its class name as the message.
 */
package com.apptimize;

/** Runs a MainThreadTask and logs what it throws instead of letting it end the main thread. */
final class CatchingRunnable implements Runnable {
    final MainThreadTask task;

    CatchingRunnable(MainThreadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.errorForcedWithThrowable(AppEnvironment.TAG, t.getClass().getName(), t);
        }
    }
}
