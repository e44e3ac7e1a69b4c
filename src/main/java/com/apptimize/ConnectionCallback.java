/*
 * Adapts the Java-WebSocket client callbacks to a RequestListener. On open it sends a ConfigJson
 * built from this socket. Text and binary frames are forwarded, and every close or error ends in
 * exactly one listener call.
 */
package com.apptimize;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

/** One dashboard socket (a Java-WebSocket client): says what the SDK can do when it opens, and tells its listener what happens. */
class ConnectionCallback extends WebSocketClient {
    private final RequestListener listener;

    ConnectionCallback(URI uri, ServerConfig serverConfig, RequestListener listener) {
        // Uses the RFC 6455 draft, no extra headers, and the server config's connect timeout in
        // milliseconds.
        super(uri, new Draft_6455(), null, serverConfig.getConnectTimeoutMillis());
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        try {
            send(new ConfigJson(this).toString());
        } catch (JSONException e) {
            listener.onFailure(e);
        }
    }

    @Override
    public void onMessage(String text) {
        listener.onText(text);
    }

    @Override
    public void onMessage(ByteBuffer buffer) {
        // Copies only the bytes between position and limit, which also advances the buffer's
        // position.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        listener.onBytes(bytes);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Codes 1000 and 1001 count as completion. Any other code, such as 1006 for an abnormal
        // drop, goes to onError with its reason.
        if (code == CloseFrame.NORMAL || code == CloseFrame.GOING_AWAY) {
            listener.onComplete();
        } else {
            listener.onError(code, reason);
        }
    }

    @Override
    public void onError(Exception exception) {
        listener.onFailure(exception);
    }
}
