/*
 * Runs inside a preferences edit: it reads the stored id, generates a random UUID string when none
 * exists, queues that on the editor, and publishes the result to out.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the SDK's stored id, creating and storing a new random one when there is none. */
final class StoredStringTask implements PrefsEditor {
    final AtomicReference<String> out;

    StoredStringTask(AtomicReference<String> out) {
        this.out = out;
    }

    @Override
    public void writeTo(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String value = prefs.getString(AppEnvironment.strings[13], null);
        // A new id reaches storage only when the caller commits or applies the editor; out
        // receives it either way.
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(AppEnvironment.strings[13], value);
        }
        out.set(value);
    }
}
