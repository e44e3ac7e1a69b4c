/*
 * A visitor whose answers decide which nodes the evaluation enters. It holds no state of its own
 * and defers to three filters that the caller must assign before use. An assignment is always
 * entered.
 */
package com.apptimize;

/**
 * The gate of the evaluation: takes the nodes the session takes part in (targeted, forced-into experiments and
 * the variant acted on, with its alterations and the experiment's visual changes).
 */
class ParticipationMarker extends NoneMatchingVisitor {
    SessionFilter sessionFilter;
    IdFilter idFilter;
    ActionFilter actionFilter;

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        // Both conditions must hold: the session must be targeted and the id filter must admit the
        // experiment. A null filter field throws NullPointerException here.
        return sessionFilter.isTargeted() && idFilter.isExperimentIn();
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        // Every node at variant level and below is judged by the same action filter, so that one
        // filter alone decides everything beneath an admitted experiment.
        return actionFilter.accept(abVariant);
    }

    @Override
    public boolean accept(VariantInfo variantInfo) {
        return actionFilter.accept(variantInfo);
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return actionFilter.accept(testRecord);
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return actionFilter.accept(variableValueRecord);
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        return actionFilter.accept(visualChange);
    }
}
