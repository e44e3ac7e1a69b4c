/*
 * Registers itself as the ConfigStore's listener on construction and sends the store's state as a
 * SETTINGS event; a state that cannot be turned into JSON goes out as a PARSE_ERROR event instead.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Reports a ConfigStore's settings to the event sink: when the dashboard asks (sendReport) and, while reports
 * are on, on every change of the settings.
 */
class ReportSender {
    /**
     * Static and volatile: one switch covers every sender, and a change made on one thread is seen
     * by onChanged on any other.
     */
    private static volatile boolean enabled;
    private final ConfigStore store;

    ReportSender(ConfigStore store) {
        this.store = store;
        // Registering inside the constructor means changes reach onChanged from the moment the
        // sender exists.
        store.setListener(this);
    }

    static void setEnabled(boolean on) {
        enabled = on;
    }

    void onChanged() {
        if (enabled) {
            sendReport();
        }
    }

    void sendReport() {
        try {
            store.getConfig().getEvents().report(EventType.SETTINGS, store.getState().toJson());
        } catch (JSONException e) {
            store.getConfig().getEvents().report(EventType.PARSE_ERROR, e);
        }
    }
}
