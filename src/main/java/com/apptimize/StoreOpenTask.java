/*
 * Loads a timestamped text marker from a file into a shared AtomicReference and then either
 * rewrites the marker with the current time or deletes it, depending on conditional. run() reads
 * before it writes, so out receives the stamp left by the previous run, never the one it has just
 * written. The file holds a decimal millisecond count, optionally followed by a newline and free
 * text. Read, parse and write failures are only logged and leave out unchanged.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the marker file {@code key} in the app's files directory (first line: time in ms, the rest: details) into
 * {@code out}. An opened store ({@code conditional}) is then stamped with the current time for the next run; an
 * optional one is consumed (a marker that was read is deleted).
 */
final class StoreOpenTask implements Runnable {
    final Context context;
    final String key;
    final AtomicReference<TimedValue> out;
    final boolean conditional;

    StoreOpenTask(Context context, String key, AtomicReference<TimedValue> out, boolean conditional) {
        this.context = context;
        this.key = key;
        this.out = out;
        this.conditional = conditional;
    }

    @Override
    public void run() {
        File file = CacheFiles.getFileIn(context, key);
        if (file.isFile()) {
            try {
                String text = new String(readAll(file), "UTF-8");
                int end = text.indexOf('\n');
                // Example: the text "123\nabc" gives time 123 and details "abc", while a file with
                // no newline is parsed entirely as the time and gives details "". trim() tolerates
                // whitespace around the number.
                long time = Long.parseLong((end < 0 ? text : text.substring(0, end)).trim());
                out.set(new TimedValue(new Date(time), end < 0 ? "" : text.substring(end + 1)));
                // The marker is deleted only after a successful parse, so an unparseable marker
                // stays on disk.
                if (!conditional) {
                    file.delete();
                }
            } catch (IOException | NumberFormatException e) {
                Logger.debugLocalWithThrowable(CacheFiles.TAG, file.getPath(), e);
            }
        }
        if (!conditional) {
            return;
        }
        // Also reached when the file was missing or unreadable, so a conditional run tries to
        // (re)create the marker; it writes only the time, which drops any details the file held.
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(Long.toString(System.currentTimeMillis()).getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.debugLocalWithThrowable(CacheFiles.TAG, file.getPath(), e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The whole file is read into one array sized from file.length(), so it must fit in an
            // int-sized buffer.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }
}
