/*
 * Holds only a log tag, the class's simple name, and cannot be instantiated.
 */
package com.apptimize;

/** Default JSON values of the SDK; its tag names their log lines. */
final class JsonDefaults {
    static final String TAG = JsonDefaults.class.getSimpleName();

    private JsonDefaults() {
    }
}
