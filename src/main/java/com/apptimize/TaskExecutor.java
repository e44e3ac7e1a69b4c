/*
 * Posts tasks to the main thread, checks that a caller is on it, and keeps at most one
 * global-layout listener per view.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Runs tasks on the app's main thread. */
class TaskExecutor {
    /**
     * Bound to the main Looper, so posted tasks run on the main thread in the order posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    void execute(Task task) {
        handler.post(task);
    }

    void post(Runnable task) {
        handler.post(task);
    }

    /** Throws unless called on the main thread (views are read and written only there). */
    void checkState() {
        if (!AppEnvironment.isOnMainThread()) {
            throw new IllegalStateException("not on the main thread");
        }
    }

    /**
     * Weak keys let an otherwise unreferenced view drop out of this map.
     */
    private final Map<View, LayoutListener> layoutListeners = new WeakHashMap<View, LayoutListener>();

    /** Listens to the view's layout changes, in place of the listener added for it before. */
    void addLayoutListener(View view, LayoutListener listener) {
        LayoutListener previous = layoutListeners.put(view, listener);
        // Removing the replaced listener keeps one view from firing two listeners per layout pass.
        if (previous != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(previous);
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }
}
