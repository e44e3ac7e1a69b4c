/*
 * Immutable holder of one int; SetupRunnable creates it with CONNECT_TIMEOUT_MS for the Tracker.
 */
package com.apptimize;

/** Connection settings of the dashboard socket. */
class ServerConfig {
    private final int connectTimeoutMillis;

    ServerConfig(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }
}
