/*
 * Holds one key and string value, and writeTo puts them into the given editor without committing,
 * so the write lands only when the caller commits or applies that editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PrefsStringWriter implements PrefsEditor {

    final Prefs prefs;
    final String key;
    final String value;

    PrefsStringWriter(Prefs prefs, String key, String value) {
        super();
        this.prefs = prefs;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(this.key, this.value);
    }
}
