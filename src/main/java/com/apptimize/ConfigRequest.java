/*
 * Builds endpoint addresses from a base that may be set or replaced at any time.
 */
package com.apptimize;

/** Where the SDK's requests go: the base address of the server, set from the SDK's configuration. */
final class ConfigRequest {
    private volatile String serverUrl;

    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** The address of one of the server's endpoints. */
    String urlFor(String path) {
        // Read once into a local, so a concurrent setServerUrl can't change the base between the
        // null check and the join.
        String base = serverUrl;
        if (base == null) {
            return null;
        }
        // Adds exactly one slash only when the base lacks one: base "b" or "b/" with path "p" both
        // give "b/p".
        return base.endsWith("/") ? base + path : base + "/" + path;
    }
}
