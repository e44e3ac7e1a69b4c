/*
 * Singleton access to one private preferences file, named after this class and always opened from
 * the application context. Reads go straight to SharedPreferences. Writes are wrapped in a
 * PrefsEditor and funneled through runTask.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own shared preferences; every change runs as a PrefsEditor and is committed at once. */
final class Prefs {
    private static final Prefs instance = new Prefs();

    private Prefs() {
    }

    static Prefs getInstance() {
        return instance;
    }

    void init(Context context) {
        // Only opens the file; the returned object is discarded.
        preferences(context);
    }

    private SharedPreferences preferences(Context context) {
        // Uses the application context, so the same file is reached whatever context the caller
        // passes.
        return context.getApplicationContext().getSharedPreferences(Prefs.class.getName(), Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    void putString(Context context, String key, String value) {
        runTask(context, new PrefsStringWriter(this, key, value));
    }

    /**
     * Synchronized so that edits from different threads run one at a time. commit writes
     * synchronously before returning, unlike apply.
     */
    synchronized void runTask(Context context, PrefsEditor change) {
        SharedPreferences prefs = preferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        change.writeTo(prefs, editor);
        editor.commit();
    }
}
