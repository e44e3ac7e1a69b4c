/*
 * A visitor whose targeted flag carries state from one call to the next: an assignment sets it to
 * true, a definition sets it from its rules, and every later variant, test, variable value or
 * visual change node gets the current flag as its answer. It therefore relies on a definition
 * being visited before its children, and since the flag is a plain field one instance serves one
 * walk at a time.
 */
package com.apptimize;

/**
 * Targeting: takes an experiment definition when its rules hold for the session (any primary rule, or all
 * secondary ones) and remembers it for the definition's variants and alterations. Variants outside a definition
 * (the tree puts them first) have no targeting.
 */
class SessionFilter extends NoneMatchingVisitor {
    private final SessionState sessionState;
    /**
     * Starts true, so nodes reached before any assignment or definition pass.
     */
    private boolean targeted = true;

    SessionFilter(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    /** Whether the experiment the walk is in is targeted at the session. */
    boolean isTargeted() {
        return targeted;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        targeted = true;
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        // The secondary rules are checked only when no primary rule matches, because of the
        // short-circuit or.
        targeted = SyncManager.anyMatches(experimentDefinition.getPrimaryRules(), sessionState)
                || SyncManager.allMatch(experimentDefinition.getSecondaryRules(), sessionState);
        return targeted;
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        return targeted;
    }

    @Override
    public boolean accept(VariantInfo variantInfo) {
        return targeted;
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return targeted;
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return targeted;
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        return targeted;
    }
}
