/*
 * Runnable that writes the binder's stored value for one property onto one view, with
 * binder.applying raised for the duration of the write.
 */
package com.apptimize;

import android.view.View;

/** Writes a node's experiment value back to its view after the app set that property itself. */
class ApplyValueTask implements Runnable {
    private final ViewBinder binder;
    private final PropertyKey key;
    private final View view;

    ApplyValueTask(ViewBinder binder, PropertyKey key, View view) {
        this.binder = binder;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        // With no stored value for the key, the view is left untouched.
        if (!binder.values.containsKey(key)) {
            return;
        }
        // The earlier flag is saved and restored in finally, so a nested run or a throwing
        // setValue leaves applying as it was.
        boolean wasApplying = binder.applying;
        binder.applying = true;
        try {
            key.setValue(view, binder.values.get(key));
        } finally {
            binder.applying = wasApplying;
        }
    }
}
