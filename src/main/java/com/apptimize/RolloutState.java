/*
 * Each constant carries a fixed int code, from -1 for UNSET upward with no two alike, and a share;
 * getValue and getFraction return them unchanged.
 */
package com.apptimize;

/** States of the staged rollout gate: the number each is stored and reported as, and the share of devices it selects. */
enum RolloutState {
    UNSET(-1, 0.0),
    OFF(0, 0.0),
    ACTIVE(1, 0.5),
    INACTIVE(2, 0.0),
    COHORT(3, 0.1),
    PAUSED(4, 0.05);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
