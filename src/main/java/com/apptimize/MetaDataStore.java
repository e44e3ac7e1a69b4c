/*
 * Caches one ConfigSource per database key. It reads lazily on the first get and writes through on
 * every set. The local flag picks one of two keys, so a local store and a normal store share the
 * database without clashing. touch makes the next get reload, and reset clears both copies. JSON,
 * ApiException and SQLite failures are logged and reported as events rather than thrown.
 */
package com.apptimize;

import android.database.sqlite.SQLiteException;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the current meta data (a ConfigSource) in memory and in one of the SDK's databases. */
final class MetaDataStore {
    static final String TAG = MetaDataStore.class.getSimpleName();
    static final String KEY = "meta_data";
    static final String LOCAL_KEY = "local_meta_data";

    private final DatabaseHolder database;
    private final Config config;
    private final String key;
    private ConfigSource current;
    /**
     * Kept apart from current because null is a valid loaded value, and without this flag an empty
     * row would be read again on every get.
     */
    private boolean loaded;

    MetaDataStore(DatabaseHolder database, Config config, boolean local) {
        this.database = database;
        this.config = config;
        this.key = local ? LOCAL_KEY : KEY;
    }

    synchronized ConfigSource get() {
        if (!loaded) {
            // A failed read yields null and still marks the store loaded, so a broken entry is not
            // read again until touch.
            current = read(database.get(), config, key);
            loaded = true;
        }
        return current;
    }

    synchronized void set(ConfigSource source) {
        // Memory is updated before the write, so a failed write leaves get returning the new
        // source while the database keeps the old one.
        current = source;
        loaded = true;
        try {
            // set expects a non-null source, and reset is the way to clear the store.
            database.get().write(key, source.getJson().toString());
        } catch (JSONException e) {
            Logger.warningWithThrowable(TAG, "the meta data cannot be stored", e);
            config.getEvents().report(EventType.PARSE_ERROR, e);
        } catch (SQLiteException e) {
            Logger.warningWithThrowable(TAG, "storing the meta data failed", e);
            config.getEvents().report(EventType.ERROR, e);
        }
    }

    /** Forgets the copy in memory: the next get() reads the database again (another process may have written it). */
    synchronized void touch() {
        loaded = false;
    }

    /** Drops the stored meta data. */
    synchronized void reset() {
        current = null;
        // loaded stays true, so get returns null without going to the database.
        loaded = true;
        try {
            database.get().delete(key);
        } catch (SQLiteException e) {
            Logger.warningWithThrowable(TAG, "dropping the meta data failed", e);
            config.getEvents().report(EventType.ERROR, e);
        }
    }

    /** The ConfigSource stored under the key, or null when there is none or it cannot be read. */
    static ConfigSource read(DatabaseHelper db, Config config, String key) {
        try {
            String json = db.read(key);
            // A missing row gives null without logging or reporting.
            return json == null ? null : ConfigSource.fromJson(new JSONObject(json), config);
        } catch (JSONException | ApiException e) {
            Logger.warningWithThrowable(TAG, "the stored meta data cannot be read", e);
            config.getEvents().report(EventType.PARSE_ERROR, e);
        } catch (SQLiteException e) {
            Logger.warningWithThrowable(TAG, "reading the meta data failed", e);
            config.getEvents().report(EventType.ERROR, e);
        }
        return null;
    }
}
