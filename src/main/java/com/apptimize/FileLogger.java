/*
 * Appends JSON diagnostic entries to a file in the app's files directory. Nothing is written
 * unless Settings.fileLogging is set, init has stored a context and enable has been called. Each
 * public log method builds a JSONObject and hands it to writeEntry. writeEntry opens the writer
 * lazily, records a session id from the Config, and writes each piece of the pretty-printed entry
 * with a session and counter prefix. All state is static and shared: writeEntry and shutdown
 * synchronize on the class, and shutdown closes the writer so that the next entry reopens it.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger {

    private static final String TAG =  FileLogger.class.getSimpleName();

    private static Config sdk = null;
    private static Context context = null;
    private static boolean enabled = false;
    private static OutputStreamWriter writer = null;
    /**
     * Counts written pieces, not entries, for the life of the process; shutdown does not reset it.
     */
    private static int entryCount = 0;
    /**
     * Read from sdk.getSession() whenever the writer is opened, and used in every line prefix.
     */
    private static int sessionId = 0;

    // Obfuscated string table, decoded when the class is loaded.
    private static final String[] strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
    };

    /**
     * When file logging is off, this returns without storing anything, so context stays null and
     * writeEntry keeps returning early.
     */
    public static void init(Config sdk, Context context) {
        if (!Settings.fileLogging) {
            return;
        }
        FileLogger.sdk = sdk;
        FileLogger.context = context;
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * The closing message is logged while enabled is still true, because logMessage does nothing
     * once it is false.
     */
    public static synchronized void shutdown() {
        FileLogger.logMessage(strings[22]);
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            }
            catch (IOException e) {}
            finally {
                // Clearing writer in finally, even if close fails, makes the next writeEntry open
                // a fresh writer.
                writer = null;
            }
        }
    }

    public static void logValue(String key, Object value) {
        if (!Settings.fileLogging || !enabled) {
            return;
        }
        // A null value becomes a fixed string. Values containing either of two fixed substrings
        // are dropped rather than written.
        String valueAsString = (value == null) ? strings[17] : value.toString();
        if (valueAsString.contains(strings[18]) ||
            valueAsString.contains(strings[16]))
        {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(key, valueAsString));
        }
        catch (JSONException ignored) {
            // If building the object fails, an empty object is still written, so the call leaves a
            // record.
            writeEntry("", new JSONObject());
        }
    }

    public static void logValueWithStack(String key, Object value) {
        if (!Settings.fileLogging || !enabled) {
            return;
        }
        String valueAsString = (value == null) ? strings[1] : value.toString();
        if (valueAsString.contains(strings[0])) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(key, valueAsString)
                    .put(strings[2], Arrays.toString(Thread.currentThread().getStackTrace())));
        }
        catch (JSONException ignored) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logMessage(final String message) {
        if (!Settings.fileLogging || !enabled) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(strings[4], message)
                    .put(strings[3], Arrays.toString(Thread.currentThread().getStackTrace())));
        }
        catch (JSONException ignored) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logItems(final String name, final List<ActionList> itemList) {
        // Logger.loopGuard is read once, before the enabled check. When it is non-zero, only the
        // first item is added to the array.
        int loopGuard = Logger.loopGuard;
        if (!Settings.fileLogging || !enabled) {
            return;
        }
        try {
            final JSONArray itemsArray = new JSONArray();
            for (ActionList item : itemList) {
                itemsArray.put(item.toJson());
                if (loopGuard != 0) {
                    break;
                }
            }
            writeEntry("", new JSONObject().put(strings[20], name)
                    .put(strings[19], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(strings[21], itemsArray));
        }
        catch (JSONException ignored) {
            writeEntry("", new JSONObject());
        }
    }

    public static synchronized void writeEntry(final String type, final JSONObject entry) {
        if (!Settings.fileLogging || !enabled || context == null) {
            return;
        }
        // The file is opened in append mode, so earlier runs' entries stay. The nested logMessage
        // call re-enters this synchronized method on the same thread. By then writer is set, so
        // the session line is written before the caller's entry.
        if (writer == null) {
            try {
                Logger.infoLocal(TAG, strings[9] + context.getFilesDir().getAbsolutePath());
                File logFile = new File(context.getFilesDir().getAbsolutePath(), strings[15]);
                writer = new OutputStreamWriter(new FileOutputStream(logFile, true), strings[14]);
                System.out.println(strings[12] + writer + strings[11] + logFile);
                sessionId = sdk.getSession().getId();
                logMessage(strings[7] + sessionId);
            }
            catch (Exception e) {
                // If opening fails, writer stays null and this entry is dropped; the next call
                // tries again.
                Logger.infoLocalWithThrowable(TAG, strings[6], e);
            }
        }
        if (writer == null) {
            return;
        }
        try {
            // The entry is pretty-printed with indent 4 and split on a fixed pattern, and each
            // piece gets its own prefix. The prefix is type, sessionId and entryCount joined with
            // no separator, followed by a fixed suffix. For example, an empty type, session 12 and
            // count 5 give 125.
            String entryString = entry.toString(4);
            String[] entryStringSplit = entryString.split(strings[13]);
            for (int i = 0; i < entryStringSplit.length; i++) {
                String sessionEntryCount = "" + type + sessionId + "" + entryCount + strings[10];
                String logString = sessionEntryCount + entryStringSplit[i];
                ++entryCount;
                if (writer != null) {
                    try {
                        writer.write(logString + "\n");
                    }
                    catch (Exception e) {}
                }
            }
            // Flushes once per entry. Write and flush errors are swallowed, so logging does not
            // throw to the caller.
            try {
                writer.flush();
            } catch (Exception e) {}
        }
        catch (JSONException e) {
            // Reached only when toString fails; the entry is then reported through Logger instead
            // of the file.
            Logger.infoLocalWithThrowable(TAG, strings[8] + type + strings[5] + entry, e);
        }
    }

    /**
     * Uses the same position-modulo-5 XOR scheme as ConfigJson, but with different masks. For
     * example, index 3 uses mask 30.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 30;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
