/*
 * An SQLiteOpenHelper whose database is opened on the given executor as soon as it is constructed.
 * read, write and delete all wait for that open first. The single table maps a unique text key to
 * a non-null text value. A version change drops and recreates the table, so stored values are
 * lost.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/** One of the SDK's SQLite databases: a table of text values under keys, opened in the background. */
final class DatabaseHelper extends SQLiteOpenHelper {
    static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final int VERSION = 1;
    private static final String TABLE = "entries";

    private final Future<SQLiteDatabase> opened;

    DatabaseHelper(Context context, DbType type, ThreadPoolExecutor executor) {
        super(context, type.getFileName(), null, VERSION);
        // Opening starts at once and runs off the caller's thread. On first open,
        // getWritableDatabase creates the table through onCreate.
        opened = executor.submit(new Callable<SQLiteDatabase>() {
            @Override
            public SQLiteDatabase call() {
                return getWritableDatabase();
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** The value under the key, or null. */
    String read(String key) {
        Cursor cursor = database().query(TABLE, new String[]{"value"}, "key = ?", new String[]{key},
                null, null, null);
        try {
            // The key is the primary key, so at most one row can match.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    void write(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE makes write an upsert: a row with an existing key is replaced.
        database().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void delete(String key) {
        database().delete(TABLE, "key = ?", new String[]{key});
    }

    private SQLiteDatabase database() {
        try {
            return opened.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then falls through to open the database on this thread.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Logger.warningWithThrowable(TAG, "opening the database failed in the background", e.getCause());
        }
        // Reached only when the background open failed or was interrupted.
        return getWritableDatabase();
    }
}
