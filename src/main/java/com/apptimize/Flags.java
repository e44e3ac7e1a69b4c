/*
 * Holds static helpers that read position, visibility and root view from Android views.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/** Where a view sits on screen and how it is shown, for the dashboard's view tree. */
final class Flags {
    private Flags() {
    }

    /** The offset of the view's parent in its window (the view's left/top are relative to the parent). */
    static Point getOffset(View view) {
        int[] location = new int[2];
        // When the parent is not a View (for example the view root of a window) the offset stays
        // 0,0.
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).getLocationInWindow(location);
        }
        return new Point(location[0], location[1]);
    }

    /** The view's visibility: "visible", "invisible" or "gone". */
    static Object getDisplayState(View view) {
        switch (view.getVisibility()) {
            case View.VISIBLE:
                return "visible";
            case View.INVISIBLE:
                return "invisible";
            // GONE and any other value both map to "gone".
            default:
                return "gone";
        }
    }

    static View getRootView(Activity activity) {
        // The decor view is the window's topmost view, above the activity's content.
        return activity.getWindow().getDecorView();
    }
}
