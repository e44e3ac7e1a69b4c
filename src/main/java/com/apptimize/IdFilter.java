/*
 * Tracks forced variants for the rest of the walk. Each definition and variant node updates two
 * flags, which the later alteration and visual-change nodes read.
 */
package com.apptimize;

import java.util.Set;

/**
 * Forced variants: with none forced it takes everything; otherwise only the forced variants (and the
 * definitions that hold one). Remembers its answers for the nodes below.
 */
class IdFilter extends NoneMatchingVisitor {
    private final Set<Long> forced;
    private boolean experimentIn = true;
    private boolean variantIn = true;

    IdFilter(Set<Long> forced) {
        this.forced = forced;
    }

    boolean isForcing() {
        return !forced.isEmpty();
    }

    boolean isForced(AbVariant variant) {
        return forced.contains(variant.getVariantId());
    }

    /** Whether the experiment the walk is in may be served. */
    boolean isExperimentIn() {
        return experimentIn;
    }

    /** Whether the variant the walk is in may be served. */
    boolean isVariantIn() {
        return variantIn;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        // Reset at each assignment, so nothing carries over from earlier ones.
        experimentIn = true;
        variantIn = true;
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        // For example, with {5} forced, a definition holding variants 4 and 5 is in, and one
        // holding 6 and 7 is out; with nothing forced every definition is in.
        experimentIn = !isForcing();
        for (AbVariant variant : experimentDefinition.getActions()) {
            experimentIn |= isForced(variant);
        }
        return experimentIn;
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        // Without forcing every variant is in; otherwise only forced ids are.
        variantIn = !isForcing() || isForced(abVariant);
        return variantIn;
    }

    @Override
    public boolean accept(VariantInfo variantInfo) {
        // Alterations need both their experiment and their variant to be in.
        return experimentIn && variantIn;
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return experimentIn && variantIn;
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return experimentIn && variantIn;
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        // Visual changes only depend on the experiment being in.
        return experimentIn;
    }
}
