/*
 * Keeps the entries waiting for upload in memory as JSON objects and mirrors them to one file as a
 * JSON array. load appends the file's contents, add and remove change only memory, and flush
 * overwrites the file with the current list, so changes reach disk only when flush runs. Every
 * method synchronises on the store, so callers on different threads see one consistent list.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The entries of the event log that wait for upload, kept in a file so that they outlive the process. */
class EntryStore implements Persister {
    static final String TAG = EntryStore.class.getSimpleName();

    private final File file;
    /**
     * Insertion order is upload order. pending returns a copy, so a caller can iterate it while
     * others add.
     */
    private final List<JSONObject> entries = new ArrayList<JSONObject>();

    EntryStore(File file) {
        this.file = file;
    }

    synchronized void add(JSONObject entry) {
        entries.add(entry);
    }

    synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The waiting entries, oldest first. */
    synchronized List<JSONObject> pending() {
        return new ArrayList<JSONObject>(entries);
    }

    /** Forgets the given entries (they reached the server). */
    synchronized void remove(List<JSONObject> sent) {
        // removeAll compares with equals, so pass the objects pending returned. Entries added
        // since that call stay in the list.
        entries.removeAll(sent);
    }

    /** Reads back the entries a former process left in the file. */
    synchronized void load() {
        // No file means nothing was saved yet, and the list is left as it is.
        if (!file.exists()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The whole file is read before parsing because it holds one JSON array. A file that
            // fails to parse is only logged; if an element is not an object, the elements before
            // it have already been added.
            JSONArray stored = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < stored.length(); i++) {
                entries.add(stored.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            Logger.errorLocalWithThrowable(TAG, file.getPath(), e);
        }
    }

    @Override
    public synchronized void flush() {
        try {
            // Opening the stream truncates the file, so each flush replaces it with exactly the
            // current entries; an empty list writes [].
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(new JSONArray(entries).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.errorLocalWithThrowable(TAG, file.getPath(), e);
        }
    }
}
