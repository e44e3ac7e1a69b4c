/*
 * record turns each log call into a JSON line with level, tag, message, time and, when a throwable
 * is given, its stack trace. Lines go into one static buffer that keeps at most CAPACITY lines,
 * and drain hands them over and empties it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Keeps the SDK's recent non-local log lines, for the diagnostics that go to the server. */
final class AnalyticsTracker {
    static final int CAPACITY = 100;
    private static final LinkedList<JSONObject> lines = new LinkedList<JSONObject>();

    private AnalyticsTracker() {
    }

    static void record(String level, String tag, String message, Throwable throwable) {
        JSONObject line = new JSONObject();
        try {
            line.put("level", level);
            line.put("tag", tag);
            line.put("message", message);
            line.put("time", System.currentTimeMillis());
            if (throwable != null) {
                line.put("throwable", Logger.stackTraceToString(throwable));
            }
        } catch (JSONException e) {
            // A line that fails to build is dropped without logging.
            return;
        }
        synchronized (lines) {
            lines.add(line);
            // Adding the 101st line evicts the oldest, so the buffer holds the most recent 100.
            if (lines.size() > CAPACITY) {
                lines.removeFirst();
            }
        }
    }

    /** Hands over the lines recorded so far and forgets them. */
    static List<JSONObject> drain() {
        synchronized (lines) {
            // Copying and clearing under one lock means each line is drained at most once.
            List<JSONObject> copy = new ArrayList<JSONObject>(lines);
            lines.clear();
            return copy;
        }
    }
}
