/*
 * A visitor pass that records the session's participation into collections the caller owns:
 * enrolled ids, per-experiment results, alteration maps and visual-change payloads. Every step
 * that records something first asks finalActionFilter.isFinal() and declines when it is true. Both
 * filter fields are left null by the constructor and must be assigned before the tree is walked.
 * All collections are written in place, and nothing is copied.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what the session takes part in (behind the ParticipationMarker): the enrolled experiments with their
 * results, the alterations of the acted-on variants under their keys (with their experiment for participation)
 * and the visual changes. Experiments with a selected winner are left out.
 */
class ParticipationCollector extends AlterationCollector {
    private final Map<Long, ExperimentResult> fromRoot;
    private final Map<Long, ExperimentResult> primaries;
    private final Set<Long> enrolled;
    private final Map<String, VariantInfo> experiments;
    private final Map<String, Long> impressions;
    private final List<ActionList> actions;
    private final Config config;
    /**
     * Must be set before the walk, because every accept except the assignment overload
     * dereferences it.
     */
    FinalActionFilter finalActionFilter;
    ActionFilter actionFilter;

    ParticipationCollector(Map<Long, ExperimentResult> fromRoot, Map<Long, ExperimentResult> primaries,
                           Set<Long> enrolled, Map<String, VariantInfo> experiments, Map<String, Long> impressions,
                           List<ActionList> actions, Config config) {
        this.fromRoot = fromRoot;
        this.primaries = primaries;
        this.enrolled = enrolled;
        this.experiments = experiments;
        this.impressions = impressions;
        this.actions = actions;
        this.config = config;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        // Assignments are always entered, whatever the final state is.
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        return !finalActionFilter.isFinal();
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        if (finalActionFilter.isFinal()) {
            return false;
        }
        // The id is marked enrolled before a result is chosen, so it counts even when a result
        // from the root already exists.
        enrolled.add(abVariant.getExperimentId());
        // A result already known from the root wins. Only when there is none is a fresh one built
        // from this variant's experiment id, variant id and cycle.
        ExperimentResult result = fromRoot.get(abVariant.getExperimentId());
        if (result == null) {
            result = new ExperimentResult(abVariant.getExperimentId(), abVariant.getVariantId(), abVariant.getCycle());
        }
        // The chosen result becomes the primary, replacing any earlier entry for that experiment.
        primaries.put(abVariant.getExperimentId(), result);
        return true;
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        if (finalActionFilter.isFinal()) {
            return false;
        }
        // The payloads go into the shared action list in visit order.
        actions.add(visualChange.toPayload());
        return true;
    }

    @Override
    boolean collect(VariantInfo alteration) {
        if (finalActionFilter.isFinal()) {
            return false;
        }
        // Delegates to the base class's putFirst with the variant the action filter currently
        // holds. Its boolean becomes this visitor's answer.
        return putFirst(experiments, impressions, alteration, actionFilter.getVariant(), config);
    }
}
