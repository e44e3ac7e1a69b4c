/*
 * Reads the experiment from actionFilter, which must be set and must visit earlier in the same
 * walk. A variant outside a definition, or one whose experiment has no schedule, returns false.
 */
package com.apptimize;

/** Activates the settings (schedule) of each experiment the session is enrolled in, in the registry. */
class ActivationMarker extends NoneMatchingVisitor {
    private final ActivationRegistry registry;
    ActionFilter actionFilter;

    ActivationMarker(ActivationRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        ExperimentDefinition experiment = actionFilter.getExperiment();
        if (experiment == null || experiment.getSchedule() == null) {
            return false;
        }
        registry.activate(experiment.getSchedule());
        return true;
    }
}
