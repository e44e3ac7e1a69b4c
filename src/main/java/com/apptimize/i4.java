package com.apptimize;

import java.util.Map;

/** Observer of the Store: told of every experiment participation and every tracked event. */
interface i4 {
    void a(long experimentId);

    void a(String name, ExperimentKey type, Map<String, Object> metadata);
}
