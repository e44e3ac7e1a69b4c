/*
 * Keeps per-process state that decides whether log lines are forced out with an identifying
 * prefix, and may call Apptimize.disable(). The constructor does nearly all the work once. It
 * finds the process name, opens the current and previous stored entries, and reads then deletes a
 * one-shot cache file. From these it derives a session tag and loads the blocked and listed id
 * sets from Prefs. After that, applyState stores sets taken from a JSON state, shouldSkip writes
 * tagged logs while enabled, writeCache and clearCache manage the cache file, and flush reports
 * events built from the loaded state.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static final String TAG;

    private final Context appContext;
    private final File cacheFile;
    /**
     * True when this installation's id appears in the stored blocked set; fixed at construction.
     */
    private final boolean blocked;

    private String processName = "";

    /**
     * Package-visible and nulled by flush, so its stored-entry event is reported at most once.
     */
    TimedValue currentEntry = null;
    TimedValue previousEntry = null;

    private final boolean primary;
    /**
     * Read and written under the instance lock by isEnabled, setEnabled and applyState.
     */
    private boolean enabled = false;
    private boolean listed = false;
    /**
     * Null when no trigger was found; it is set from the cache file or from one of the two entry
     * checks in the constructor.
     */
    private String sessionTag = null;

    public CacheManager(Context context, Config config, boolean requestProcessName, boolean primaryApp) {
        appContext = context.getApplicationContext();
        primary = primaryApp;

        // Non-primary callers that do not want a process name skip all file and Prefs work and
        // start enabled with no cache file.
        if (!primaryApp && !requestProcessName) {
            cacheFile = null;
            blocked = false;
            sessionTag = null;
            listed = false;
            enabled = true;
            return;
        }

        // Below API 19 the same defaults apply, and the SDK is also disabled.
        if (Build.VERSION.SDK_INT < 19) {
            cacheFile = null;
            blocked = false;
            sessionTag = null;
            listed = false;
            enabled = true;
            Apptimize.disable();
            return;
        }

        if (requestProcessName) {
            // Lookup failures are swallowed, leaving processName empty so the default key, suffix
            // and file name are used.
            try {
                int myPid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) context.getSystemService(strings[25]);
                for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
                    if (procInfo.pid == myPid) {
                        processName = procInfo.processName;
                        break;
                    }
                }
            } catch (Exception ignore) { }
        }

        currentEntry = CacheFiles.openStoreOptional(context, config, getProcessKey());
        if (currentEntry != null) {
            Logger.debugLocal(TAG, strings[28] + currentEntry.getDate().getTime() + " " + currentEntry.getDate() + strings[22] + currentEntry.getDetails());
        }

        previousEntry = CacheFiles.openStore(context, config, getProcessSuffix());
        if (previousEntry != null) {
            Logger.debugLocal(TAG, strings[29] + previousEntry.getDate().getTime() + " " + previousEntry.getDate());
        }

        // Disk reads are temporarily allowed under StrictMode, and the previous policy is restored
        // even if reading throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            this.cacheFile = new File(context.getCacheDir(), getCacheFileName());
            sessionTag = readCache();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
        // A tag from the cache file is acted on once: the id is persisted and the file is deleted
        // so the next launch does not see it again.
        if (sessionTag != null) {
            persistIdentity();
            cacheFile.delete();
        }

        if (currentEntry != null && currentEntry.getDetails() != null && currentEntry.getDetails().length() > 0) {
            String[] parts = currentEntry.getDetails().split("");
            if (parts.length > 0 && parts[0].equals(strings[32])) {
                sessionTag = strings[27];
                persistIdentity();
            }
        }

        // Only applies when no tag was found earlier; for example, previous at 1,000,000 ms and
        // current at 1,030,000 ms gives 1,030,000 < 1,060,000, so the tag is set.
        if (sessionTag == null && currentEntry != null && previousEntry != null &&
                currentEntry.getDate().getTime() < previousEntry.getDate().getTime() + TimeUnit.MINUTES.toMillis(1)) {
            sessionTag = strings[31];
            persistIdentity();
        }

        Set<String> blockedSet = loadSet(strings[26]);

        blocked = blockedSet.contains(FileUtils.getId());

        Logger.debugLocal(TAG, strings[24] + blocked + strings[23] + blockedSet);

        listed = loadSet(strings[30]).contains(FileUtils.getId());
        // Being on the listed set is the only way the constructor's full path leaves logging
        // enabled.
        enabled = listed;
    }

    /**
     * Returns the first token of the cache file, or null if the file is absent or unreadable; an
     * empty file makes next() throw, which is caught and gives null.
     */
    public String readCache() {
        String res = null;
        Scanner input = null;
        if (!cacheFile.exists()) {
            return null;
        }

        try {
            input = new Scanner(cacheFile, strings[15]);
            res = input.useDelimiter(strings[14]).next();
        } catch (Exception e) {
            Logger.debugLocal(TAG, strings[16] + e);
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return res;
    }

    /**
     * The local set shadows the listed field, so this only updates Prefs and never the in-memory
     * flag.
     */
    private void persistIdentity() {
        String id = FileUtils.getId();
        Logger.warningForced(TAG, strings[39] + sessionTag);
        Set<String> listed = loadSet(strings[38]);
        listed.add(id);
        saveValue(strings[37], new JSONArray(listed).toString());
    }

    /**
     * The listed set is saved before the blocked check runs; the finally block still runs the
     * check if parsing or saving throws.
     */
    public void applyState(JSONObject state) {
        Set<String> blocked = parseSet(state, strings[12]);

        try {
            Set<String> listed = parseSet(state, strings[11]);
            saveValue(strings[13], new JSONArray(listed).toString());
        } finally {
            // Inside finally the local listed is out of scope, so this sets the field.
            // Apptimize.disable() is called only on the first false-to-true change of enabled.
            if (blocked.contains(FileUtils.getId())) {
                boolean stateChanged = false;
                synchronized (this) {
                    if (!enabled) {
                        stateChanged = true;
                    }
                    enabled = true;
                    listed = true;
                }
                if (stateChanged) {
                    Apptimize.disable();
                }
            }
        }
    }

    private String getStorageDirName() {
        return strings[34];
    }

    /**
     * With an empty process name the file name is a prefix plus the id; otherwise the process name
     * sits between another prefix and the id, so each process gets its own file.
     */
    private String getCacheFileName() {
        return processName.equals("") ? strings[35] + FileUtils.getId()
                : strings[36] + processName + "" + FileUtils.getId();
    }

    private String getProcessKey() {
        return processName.equals("") ? strings[20] : strings[21] + processName;
    }

    private String getProcessSuffix() {
        return processName.equals("") ? strings[1] : strings[0] + processName;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getCacheFilePath(Context context) {
        return CacheFiles.getFileIn(context, getProcessKey()).getAbsolutePath();
    }

    public String getStoragePath(Context context) {
        File file = DebugFlags.useStorageFile ? new File(AppEnvironment.getStorageFile(), getStorageDirName()) :
                CacheFiles.getFileIn(context, getStorageDirName());
        return file.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns true whenever enabled, even for levels with no matching case, which log nothing. The
     * prefix carries the id when listed, and otherwise depends on primary.
     */
    public boolean shouldSkip(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (isEnabled()) {
            String prefix = listed ? strings[5] + FileUtils.getId() + strings[8] : primary ? strings[7] : strings[3];
            String session = sessionTag != null ? strings[6] + sessionTag + "" : "";
            switch (level) {
                case VERBOSE:
                    Logger.verboseForcedLocal(tag, prefix + session + strings[4] + message);
                    break;
                case DEBUG:
                    Logger.debugForcedLocal(tag, prefix + session + strings[4] + message);
                    break;
                case INFO:
                    Logger.infoForcedLocal(tag, prefix + session + strings[4] + message);
                    break;
                case WARNING:
                    Logger.warningForcedLocal(tag, prefix + session + strings[4] + message);
                    break;
                case ERROR:
                    Logger.errorForcedLocal(tag, prefix + session + strings[4] + message);
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false if opening, encoding or writing fails; an unsupported charset is an
     * IOException and lands here too. A failed close also returns false from finally, overriding a
     * successful write.
     */
    public synchronized boolean writeCache(String data) {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream tempStream = null;
            try {
                tempStream = new FileOutputStream(cacheFile);
                byte[] toNonWhitespaceByteArray = data.getBytes(strings[40]);
                tempStream.write(toNonWhitespaceByteArray, 0, toNonWhitespaceByteArray.length);
                tempStream.flush();
            } catch (IOException ignore1) {
                return false;
            } finally {
                if (tempStream != null) {
                    try {
                        tempStream.close();
                    } catch (IOException ignore2) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public synchronized void clearCache() {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * True only when the id is not blocked and logging is not enabled.
     */
    public synchronized boolean isActive() {
        return !blocked && !enabled;
    }

    /**
     * A missing key gives an empty set; on malformed JSON the error is logged and any items added
     * before it are kept.
     */
    synchronized private Set<String> loadSet(String key) {
        Set<String> set = new HashSet<>();
        String contents = Prefs.getInstance().getString(appContext, key, null);
        if (contents != null) {
            try {
                JSONArray array = new JSONArray(contents);
                for (int i = 0; i < array.length(); ++i) {
                    String item = array.getString(i);
                    set.add(item);
                }
            } catch (JSONException e) {
                Logger.errorWithThrowable(TAG, strings[2], e);
            }
        }
        return set;
    }

    synchronized private void saveValue(String key, String data) {
        Prefs.getInstance().putString(appContext, key, data);
    }

    /**
     * A missing or non-array key gives an empty set; each unreadable element is logged and
     * skipped, so one bad item does not drop the rest.
     */
    static private Set<String> parseSet(JSONObject section, String key) {
        Set<String> set = new HashSet<>();
        JSONArray array = section.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    set.add(array.getString(i));
                } catch (JSONException e) {
                    Logger.errorWithThrowable(TAG, strings[41], e);
                }
            }
        }
        return set;
    }

    public void flush(Config config) {
        if (currentEntry != null) {
            Map<String, String> event = new HashMap<>();
            if (currentEntry.getDetails() != null && currentEntry.getDetails().length() > 0) {
                event.put(strings[10], currentEntry.getDetails());
            }
            config.getEvents().report(EventType.STORED_ENTRY, event);

            currentEntry = null;
        }

        // A non-empty tag is reported with its value on every call; otherwise a blocked id is
        // reported without a payload.
        if (sessionTag != null && sessionTag.length() != 0) {
            Map<String, String> event = new HashMap<>();
            event.put(strings[9], sessionTag);
            config.getEvents().report(EventType.FORCED_LOGGING, event);
        } else if (blocked) {
            config.getEvents().report(EventType.FORCED_LOGGING);
        }
    }

    static public void cleanOldFiles(Context context, Config config) {
        File filesDir = CacheFiles.getFilesDirSafely(context);
        // listFiles returns null when the directory cannot be listed, which the null check treats
        // as nothing to do.
        File[] files = filesDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().startsWith(strings[19]) ||
                        file.getName().startsWith(strings[18]) ||
                        file.getName().startsWith(strings[17])) {
                    // Every file whose name starts with any of the three prefixes is passed to
                    // openStoreOptional, and the result is discarded.
                    CacheFiles.openStoreOptional(context, config, file.getName());
                }
            }
        }
    }

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        // Sized to the 42 entries of encoded; the two arrays must stay the same length or the loop
        // indexes past one of them.
        String[] decoded = new String[42];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        // TAG is assigned here after the table, so it is set before any constructor or static
        // method uses it.
        TAG = CacheManager.class.getSimpleName();
    }

    // XOR-decodes one string table entry.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            // The key character repeats every five positions; for example index 7 uses the key for
            // 7 % 5 = 2. Applying the same pass twice restores the input.
            switch (index % 5) {
                case 0:
                    key = '0';
                    break;
                case 1:
                    key = 'Y';
                    break;
                case 2:
                    key = 'B';
                    break;
                case 3:
                    key = 'T';
                    break;
                default:
                    key = '.';
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded entries share one String instance.
        return new String(chars).intern();
    }
}
