/*
 * Callback contract for store activity: one call per experiment participation, by id, and one per
 * tracked event with its name, key and metadata.
 */
package com.apptimize;

import java.util.Map;

/** Observer of the Store: told of every experiment participation and every tracked event. */
interface StoreObserver {
    void onParticipation(long experimentId);

    void onEvent(String name, ExperimentKey type, Map<String, Object> metadata);
}
