/*
 * Overwrites the static field each time, so the last Config registered wins.
 */
package com.apptimize;

/** Registers the Config that ConfigProvider built as the one the SDK's parts share (Apptimize.config). */
final class ConfigRegistry {
    private ConfigRegistry() {
    }

    static void register(Config config) {
        Apptimize.config = config;
    }
}
