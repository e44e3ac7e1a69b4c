/*
 * Loads the install id lazily from a file in the Cache directory, creating it the first time from
 * this process's random id. Both getters run load first under the class lock. Until the directory
 * exists or a load works, they fall back to per-process values.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/** This installation's id, kept in a file of the cache directory (Cache.setup), and when it was made. */
class FileUtils {
    private static final String ID_FILE = "apptimize_install_id";
    /**
     * Made once per process. It is written to the file only when no id file exists yet.
     */
    private static final String PROCESS_ID = UUID.randomUUID().toString();
    private static final long PROCESS_START = System.currentTimeMillis();
    private static String storedId;
    private static long storedTime;

    private FileUtils() {
    }

    /** The installation's id; before Cache.setup, an id for this process that the setup then keeps. */
    static synchronized String getId() {
        load();
        return storedId != null ? storedId : PROCESS_ID;
    }

    /** When the installation's id was made (epoch ms). */
    static synchronized long getTimestamp() {
        load();
        // The file's time only counts once an id has been loaded; otherwise the process start time
        // is used.
        return storedId != null ? storedTime : PROCESS_START;
    }

    private static void load() {
        File dir = Cache.directory();
        // Once an id is loaded it is never read again. A null directory (before Cache.setup)
        // defers loading to a later call.
        if (storedId != null || dir == null) {
            return;
        }
        File file = new File(dir, ID_FILE);
        try {
            // On first use the current process id is written, so an id handed out earlier in this
            // process stays the same after the file exists.
            if (!file.exists()) {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(PROCESS_ID.getBytes(Charset.forName("UTF-8")));
                } finally {
                    out.close();
                }
            }
            // The buffer is sized to the whole file, and readFully fills it or throws.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            storedId = new String(bytes, Charset.forName("UTF-8")).trim();
            // The modification time stands in as the creation time, because the file is only
            // written when it is missing.
            storedTime = file.lastModified();
        } catch (IOException e) {
            // The id stays null, so the next call tries again and meanwhile the process fallbacks
            // apply.
            Logger.warningForcedWithThrowable(FileUtils.class.getSimpleName(), "Could not keep the install id", e);
        }
    }
}
