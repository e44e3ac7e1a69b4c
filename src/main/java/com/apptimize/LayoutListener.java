/*
 * Global-layout listener that calls the binder's reloadChildren on every layout pass of the view
 * tree. The view is only held as a field.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewTreeObserver;

/** Reloads a view node's children when its view's layout changes (views added or removed). */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewBinder binder;
    final View view;

    LayoutListener(ViewBinder binder, View view) {
        this.binder = binder;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every global layout, so reloadChildren is also called when nothing changed.
        binder.reloadChildren();
    }
}
