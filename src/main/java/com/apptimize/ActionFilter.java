/*
 * Visitor state for one walk of the meta data. Each ExperimentAssignment resets it. An
 * ExperimentDefinition picks the acting variant from the session, id and impression filters, and
 * each AbVariant below it is compared with that choice. Alterations, test records and variable
 * records are accepted only under the variant that acted. The three filter fields must be set
 * before the walk, and other visitors read getExperiment and getVariant while it runs.
 */
package com.apptimize;

/**
 * The variant the session acts on: in a targeted (and, while forcing, forced-into) experiment, the forced variant
 * or else the user's allocated one; a variant outside a definition when the forcing lets it. Remembers where the
 * walk is for the markers and collectors.
 */
class ActionFilter extends NoneMatchingVisitor {
    ImpressionFilter impressionFilter;
    SessionFilter sessionFilter;
    IdFilter idFilter;
    private ExperimentDefinition experiment;
    private AbVariant acting;
    private AbVariant variant;
    private boolean variantActed;

    ExperimentDefinition getExperiment() {
        return experiment;
    }

    /** The variant the walk is in. */
    AbVariant getVariant() {
        return variant;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        // Clears everything, so a choice made under the previous assignment can't carry over.
        experiment = null;
        acting = null;
        variant = null;
        variantActed = false;
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        experiment = experimentDefinition;
        acting = null;
        if (sessionFilter.isTargeted() && idFilter.isExperimentIn()) {
            if (!idFilter.isForcing()) {
                acting = impressionFilter.getChosen();
            } else {
                // With forcing, the first candidate in getActions order that isForced wins; if
                // both A and B are forced, A acts.
                for (AbVariant candidate : experimentDefinition.getActions()) {
                    if (acting == null && idFilter.isForced(candidate)) {
                        acting = candidate;
                    }
                }
            }
        }
        return acting != null;
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        variant = abVariant;
        // No definition has been entered since the last reset, so the variant stands alone and
        // acts on the session, id and impression checks.
        if (experiment == null) {
            variantActed = sessionFilter.isTargeted() && idFilter.isVariantIn() && impressionFilter.isSelected();
        } else {
            // Compared by identity with the variant chosen at the definition.
            variantActed = abVariant == acting;
        }
        return variantActed;
    }

    @Override
    public boolean accept(VariantInfo variantInfo) {
        return variantActed;
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return variantActed;
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return variantActed;
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        // Depends on whether the experiment has an acting variant at all, not on which variant the
        // walk is in.
        return acting != null;
    }
}
