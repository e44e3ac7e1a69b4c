/*
 * Gets the user's variant from the walker at each definition. Each variant node then compares
 * itself with that choice, and the result stays available to later nodes.
 */
package com.apptimize;

/**
 * Allocation: in each experiment definition, takes the one variant the walker places the user in. A variant
 * outside a definition was assigned by the server and is taken as it is.
 */
class ImpressionFilter extends NoneMatchingVisitor {
    /**
     * Set by the caller before the walk; pick and getExperiment are called on it.
     */
    StateMachineWalker walker;
    private AbVariant chosen;
    private boolean selected = true;

    /** Whether the variant the walk is in is the user's. */
    boolean isSelected() {
        return selected;
    }

    /** The user's variant of the experiment the walk is in; null outside a definition. */
    AbVariant getChosen() {
        return chosen;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        // Reset per assignment, so a choice never leaks into another assignment.
        chosen = null;
        selected = true;
        return true;
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        // When the walker picks nothing, the definition is rejected.
        chosen = walker.pick(experimentDefinition.getActions());
        return chosen != null;
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        // With no current experiment in the walker, the variant is taken. Otherwise it must be the
        // same object pick returned; an equal copy does not count.
        selected = walker.getExperiment() == null || abVariant == chosen;
        return selected;
    }
}
