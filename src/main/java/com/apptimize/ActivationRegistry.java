/*
 * Every activate call merges into one builder that starts from DefaultSettings.INITIAL. getState
 * builds from everything merged so far, and there is no reset, so each registry accumulates for as
 * long as it is kept.
 */
package com.apptimize;

/** The settings an apply activates: the initial settings with those of the enrolled experiments merged in. */
class ActivationRegistry {
    private final DefaultSettingsBuilder builder = new DefaultSettingsBuilder(DefaultSettings.INITIAL);

    static ActivationRegistry create() {
        return new ActivationRegistry();
    }

    void activate(DefaultSettings settings) {
        builder.merge(settings);
    }

    DefaultSettings getState() {
        return builder.build();
    }
}
