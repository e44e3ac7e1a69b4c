/*
 * An immutable pair of flags read through its getters; setup builds it as enabled and not forced
 * and hands it to RolloutManager.initialize.
 */
package com.apptimize;

/** The rollout's switches: whether it is enabled, and whether that is forced on every device regardless of the fractions. */
public class RolloutCriteria {
    private final boolean enabled;
    private final boolean forced;

    public RolloutCriteria(boolean enabled, boolean forced) {
        this.enabled = enabled;
        this.forced = forced;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isForced() {
        return forced;
    }
}
