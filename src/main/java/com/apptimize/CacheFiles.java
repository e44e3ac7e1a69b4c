/*
 * Finds app-private files and opens keyed stores while briefly allowing disk access under
 * StrictMode. Each method saves the thread's current policy, relaxes it for reads or writes, and
 * restores it in a finally block, so the relaxation ends when the call does. Store opening runs a
 * StoreOpenTask through the config's hub. That task receives an AtomicReference, and the method
 * returns whatever the reference holds once execute returns.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class CacheFiles {
    public static final String TAG = CacheFiles.class.getSimpleName();

    public static File getFilesDirSafely(Context context) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public static File getFileIn(Context context, String dirName) {
        return new File(getFilesDirSafely(context), dirName);
    }

    public static TimedValue openStoreOptional(Context context, Config config, final String key) {
        // Passes conditional=false; openStore is the same call with true.
        return openStoreInternal(context, config, key, false);
    }

    public static TimedValue openStore(Context context, Config config, final String key) {
        return openStoreInternal(context, config, key, true);
    }

    private static TimedValue openStoreInternal(final Context context, Config config, final String key, final boolean conditional) {
        final AtomicReference<TimedValue> value =
                new AtomicReference<TimedValue>(null);

        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            config.getHub().execute(
                new StoreOpenTask(context, key, value, conditional));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        // Null if the task set nothing before execute returned.
        return value.get();
    }

}
