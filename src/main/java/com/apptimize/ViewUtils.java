/*
 * One static check: a group counts as valid only when it is an AdapterView, so any other
 * ViewGroup, and null, fail.
 */
package com.apptimize;

import android.view.ViewGroup;
import android.widget.AdapterView;

/** View helpers of the binding tree. */
final class ViewUtils {
    private ViewUtils() {
    }

    /** Whether the group's children stand for adapter positions (the group can tell a child's position). */
    static boolean isValid(ViewGroup group) {
        return group instanceof AdapterView;
    }
}
