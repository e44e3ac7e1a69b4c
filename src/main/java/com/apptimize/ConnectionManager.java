/*
 * Owns at most one ConnectionCallback, whose listener is a RequestCallback given this manager.
 * connect, close, reset, send and isConnected synchronize on the manager, so they all see the same
 * socket. handleText parses a message as a JSON object and passes it with the Config to the
 * EventCallback. Close and failure notices are only logged, and a new socket opens only on a later
 * connect or reset.
 */
package com.apptimize;

import java.net.URI;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/** Client side of the dashboard socket: opens and closes it, sends JSON messages and hands each received one to its EventCallback. */
class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getSimpleName();

    private final String url;
    private final ServerConfig serverConfig;
    private final EventCallback callback;
    private final Config config;
    private ConnectionCallback socket;

    ConnectionManager(String url, ServerConfig serverConfig, EventCallback callback, Config config) {
        this.url = url;
        this.serverConfig = serverConfig;
        this.callback = callback;
        this.config = config;
    }

    /** Opens the socket unless one is already open or opening. */
    synchronized void connect() {
        // Only isClosed is checked, so a socket that is still opening counts as live and a
        // repeated connect won't open a second one.
        if (socket != null && !socket.isClosed()) {
            return;
        }
        if (url == null) {
            Logger.debugLocal(TAG, "no dashboard url, not connecting");
            return;
        }
        socket = new ConnectionCallback(URI.create(url), serverConfig, new RequestCallback(this));
        socket.connect();
    }

    synchronized void close() {
        if (socket != null) {
            socket.close();
            // Cleared right after close is requested, so a following connect builds a new socket
            // instead of reusing the closing one.
            socket = null;
        }
    }

    /** Drops the socket and opens a new one. */
    synchronized void reset() {
        close();
        connect();
    }

    synchronized void send(JSONObject message) {
        // A message sent while the socket isn't open is dropped, not queued.
        if (!isConnected()) {
            Logger.debugLocal(TAG, "not connected, message dropped");
            return;
        }
        socket.send(message.toString());
    }

    synchronized boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    String getServer() {
        // Returns only the host part of the URL, or null when no URL was given.
        return url == null ? null : URI.create(url).getHost();
    }

    void onRequestComplete() {
        Logger.debugLocal(TAG, "dashboard socket closed");
    }

    void onRequestError(String message) {
        Logger.warningLocal(TAG, "dashboard socket closed: " + message);
    }

    void onRequestFailed() {
        Logger.debugLocal(TAG, "dashboard socket failed; it reopens on the next connect");
    }

    void handleText(String text) {
        JSONObject message;
        try {
            // Text that isn't a JSON object is logged and never reaches the callback.
            message = new JSONObject(text);
        } catch (JSONException e) {
            Logger.warningLocalWithThrowable(TAG, "unreadable dashboard message", e);
            return;
        }
        callback.onEvent(message, config);
    }

    void handleBytes(byte[] bytes) {
        // A binary frame is decoded as UTF-8 and then handled exactly like text.
        handleText(new String(bytes, Charset.forName("UTF-8")));
    }

    void handleFailure(Exception exception) {
        Logger.warningLocalWithThrowable(TAG, "dashboard socket failure", exception);
    }
}
