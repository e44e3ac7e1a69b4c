/*
 * Holds an app key and, as a PrefsEditor, writes it into shared preferences under the key at index
 * 0 of AppEnvironment.strings.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** Stores the value that AppEnvironment.getStoredAppKey reads back. */
final class AppKeyTask implements PrefsEditor {
    final String appKey;

    AppKeyTask(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void writeTo(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Only puts the string; committing or applying the editor is left to whoever supplied it.
        editor.putString(AppEnvironment.strings[0], appKey);
    }
}
