/*
 * Collects diagnostic events as JSON objects in a bounded list. The list is its own lock, and
 * drainEvents empties it in one step for upload.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** The SDK's diagnostic event sink: events wait here until they are uploaded to the server. */
final class HttpConfig {
    static final String TAG = HttpConfig.class.getSimpleName();
    /**
     * Upper bound on queued events; beyond it the oldest are dropped.
     */
    static final int CAPACITY = 200;

    private final LinkedList<JSONObject> events = new LinkedList<JSONObject>();

    HttpConfig() {
    }

    void report(EventType type) {
        report(type, null);
    }

    void report(EventType type, Object data) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type.name());
            event.put("time", System.currentTimeMillis());
            // A Throwable becomes its stack trace text, a Map a nested JSON object, and anything
            // else its string value; null data leaves the "data" key out.
            if (data instanceof Throwable) {
                event.put("data", Logger.stackTraceToString((Throwable) data));
            } else if (data instanceof Map) {
                event.put("data", new JSONObject((Map<?, ?>) data));
            } else if (data != null) {
                event.put("data", String.valueOf(data));
            }
        } catch (JSONException e) {
            // An event that cannot be built is logged and dropped, never queued.
            Logger.errorLocalWithThrowable(TAG, type.name(), e);
            return;
        }
        Logger.debugLocal(TAG, event.toString());
        synchronized (events) {
            events.add(event);
            // For example, the 201st event pushes the first one out, so only the newest 200
            // remain.
            if (events.size() > CAPACITY) {
                events.removeFirst();
            }
        }
    }

    /** Hands over the events reported so far and forgets them. */
    List<JSONObject> drainEvents() {
        synchronized (events) {
            // Copying and clearing under one lock means every event is handed over exactly once.
            List<JSONObject> copy = new ArrayList<JSONObject>(events);
            events.clear();
            return copy;
        }
    }
}
