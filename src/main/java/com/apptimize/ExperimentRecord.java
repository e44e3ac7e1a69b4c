/*
 * Holds an immutable id and name pair read through getters.
 */
package com.apptimize;

/** An experiment of the meta data as the dashboard lists it: its id and name. */
public class ExperimentRecord {
    private final Long id;
    private final String name;

    ExperimentRecord(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
