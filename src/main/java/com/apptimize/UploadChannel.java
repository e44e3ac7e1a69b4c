/*
 * Defines a channel with a start and stop lifecycle that receives event builders and uploads JSON
 * event batches to a configurable endpoint over HTTP connections.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface UploadChannel {
    void start();
    boolean isRunning();
    void setEndpoint(String endpoint);
    void stop();
    void flush();
    void handleEvent(AbstractEventBuilder<?,?> eventBuilder, EntryStore entryStore);
    void sendBatch(List<JSONObject> events, HttpURLConnection connection);
}
