/*
 * Reports whether a ViewGroup clips its children, with the lint API-level check suppressed.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

class ViewGroupUtils {
    @SuppressLint("NewApi")
    public static boolean isClipChildren(ViewGroup group) {
        return group.getClipChildren();
    }
}
