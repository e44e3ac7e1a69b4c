/*
 * Collects winner ids at each assignment. It then flags definitions holding one of those ids and
 * variants that are one, for delegates such as FilterCollector to read.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks the winning variants the meta data names (and the experiments that hold one): their alterations are
 * what every targeted session starts from, without an enrollment.
 */
class InitialMarker extends NoneMatchingVisitor {
    private final Set<Long> winnerIds = new HashSet<Long>();
    private boolean decided;
    private AbVariant winner;

    /** Whether the experiment the walk is in holds a winning variant. */
    boolean isDecided() {
        return decided;
    }

    /** The variant the walk is in when it is a winner, else null. */
    AbVariant getWinner() {
        return winner;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        // Ids come from every group of the assignment; groups whose winning-variant list is null
        // add nothing.
        winnerIds.clear();
        for (WinnerGroup group : experimentAssignment.getWinnerGroups()) {
            if (group.getWinningVariants() != null) {
                for (WinnerReference reference : group.getWinningVariants()) {
                    winnerIds.add(reference.getVariantId());
                }
            }
        }
        // Reset so the state from an earlier definition or variant never applies here.
        decided = false;
        winner = null;
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        decided = false;
        for (AbVariant variant : experimentDefinition.getActions()) {
            // For example, with winner ids {9}, a definition holding variants 8 and 9 is decided,
            // and one holding 8 and 10 is not.
            decided |= winnerIds.contains(variant.getVariantId());
        }
        return decided;
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        // Matching is by variant id, so the state seen later refers to this exact variant.
        winner = winnerIds.contains(abVariant.getVariantId()) ? abVariant : null;
        return winner != null;
    }
}
