/*
 * Supplies a preferences edit that clears every stored key. writeTo doesn't use the held Prefs and
 * doesn't commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PrefsEditor {
    final Prefs prefs;

    PreferencesClearer(Prefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public void writeTo(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
