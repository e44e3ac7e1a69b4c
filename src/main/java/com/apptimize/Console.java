/*
 * Appends timestamped lines to a trace file, but only while a Console is set as the static
 * instance; otherwise the static log and trace calls do nothing. Task timing uses two parallel
 * stacks, so nested begin and end calls pair up innermost first. Each line starts with the
 * milliseconds since this Console was created.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Performance trace of the SDK: while active, every task run by TaskScheduler and every traced point
 * is written with its timing to a trace file in the app's cache directory.
 */
final class Console {
    static final String TAG = Console.class.getSimpleName();

    /** The active trace, or null while performance logging is off. */
    static volatile Console instance;

    private final File file;
    private final long startNanos = System.nanoTime();
    private final Deque<long[]> taskStarts = new ArrayDeque<long[]>();
    private final Deque<String> taskNames = new ArrayDeque<String>();

    private Console(File file) {
        this.file = file;
    }

    static Console create(Context context) {
        return new Console(new File(context.getCacheDir(), TAG));
    }

    static void log(String message) {
        Console console = instance;
        if (console != null) {
            console.write(message);
        }
    }

    static void print(String message) {
        // Always reaches the forced local log, even when no trace is active.
        Logger.infoForcedLocal(TAG, message);
        log(message);
    }

    static void trace(String name) {
        log(name);
    }

    synchronized void beginTask(Task task) {
        taskNames.push(task.getClass().getName());
        // The second slot is the main-thread marker: 0 here, 1 in beginMainThreadTask.
        taskStarts.push(new long[]{System.nanoTime(), 0});
    }

    synchronized void beginMainThreadTask(Task task) {
        taskNames.push(task.getClass().getName());
        taskStarts.push(new long[]{System.nanoTime(), 1});
    }

    synchronized void endTask() {
        // An end call without a matching begin is ignored.
        if (taskStarts.isEmpty()) {
            return;
        }
        long[] start = taskStarts.pop();
        String name = taskNames.pop();
        // For example, a task begun 2,500,000 ns earlier writes its class name followed by
        // "2500us", with "main" in between for a main-thread task.
        write(name + (start[1] != 0 ? " main " : " ") + (System.nanoTime() - start[0]) / 1000 + "us");
    }

    private synchronized void write(String line) {
        Writer writer = null;
        try {
            // Each line opens the file in append mode and closes it in the finally, so no file
            // handle stays open between writes.
            writer = new FileWriter(file, true);
            writer.write((System.nanoTime() - startNanos) / 1000000 + "ms " + line + "\n");
        } catch (IOException e) {
            Logger.warningLocalWithThrowable(TAG, file.getPath(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
