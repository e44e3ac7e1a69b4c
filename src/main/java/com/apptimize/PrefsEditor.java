/*
 * A callback that gets both the preferences, for reading current values, and the open editor for
 * staging changes. Prefs commits once it returns.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** One change to the SDK's shared preferences, run by Prefs with an open editor. */
interface PrefsEditor {
    void writeTo(SharedPreferences prefs, SharedPreferences.Editor editor);
}
