/*
 * Because a call made on the main thread runs at once, such an action can run before actions that
 * other threads posted earlier.
 */
package com.apptimize;

/** Runs the actions of resolved bindings on the main thread (at once when already there). */
class ActionDispatcher {
    private final TaskExecutor executor;

    ActionDispatcher(TaskExecutor executor) {
        this.executor = executor;
    }

    void dispatch(Runnable action) {
        if (AppEnvironment.isOnMainThread()) {
            action.run();
        } else {
            executor.post(action);
        }
    }
}
