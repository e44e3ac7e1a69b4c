/*
 * Tracks, node by node, whether the current experiment has a winner. The assignment node collects
 * decided experiment names; definitions and variants are looked up by experiment name.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Decided experiments: takes the experiments (and their variants) whose winner the meta data names. */
class FinalActionFilter extends NoneMatchingVisitor {
    private final Set<String> decidedNames = new HashSet<String>();
    private boolean decided;

    /** Whether the experiment the walk is in has its winner selected. */
    boolean isFinal() {
        return decided;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        // The names are rebuilt for each assignment, so earlier assignments leave nothing behind.
        decidedNames.clear();
        for (WinnerGroup group : experimentAssignment.getWinnerGroups()) {
            // A group whose winning-variant list is null counts as undecided.
            if (group.getWinningVariants() != null) {
                decidedNames.add(group.getExperimentName());
            }
        }
        // Reset so no answer carries over from an earlier definition.
        decided = false;
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        // The first variant's experiment name stands for the whole definition; a definition with
        // no variants is never decided.
        decided = !experimentDefinition.getActions().isEmpty()
                && decidedNames.contains(experimentDefinition.getActions().get(0).getExperimentName());
        return decided;
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        decided = decidedNames.contains(abVariant.getExperimentName());
        return decided;
    }
}
