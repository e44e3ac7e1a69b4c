/*
 * Combines two filters so that every overload asks the first one and asks the second only when the
 * first returns true. The result is true only when both accept. Because && short-circuits, the
 * second filter's side effects happen only for nodes the first accepts.
 */
package com.apptimize;

/** Two visitors one after the other: the second sees a node only when the first takes it. */
class WalkerChain implements AcceptFilter {
    private final AcceptFilter first;
    private final AcceptFilter second;

    WalkerChain(AcceptFilter first, AcceptFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        // Example: if first returns false for an assignment, second.accept is never called and the
        // chain returns false.
        return first.accept(experimentAssignment) && second.accept(experimentAssignment);
    }

    @Override
    public boolean accept(VariantInfo variantInfo) {
        // A node's own accept picks the overload by its static type, so each kind of node reaches
        // its matching pair of calls here.
        return first.accept(variantInfo) && second.accept(variantInfo);
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        return first.accept(visualChange) && second.accept(visualChange);
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return first.accept(testRecord) && second.accept(testRecord);
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        return first.accept(abVariant) && second.accept(abVariant);
    }

    @Override
    public boolean accept(ExperimentConfig experimentConfig) {
        return first.accept(experimentConfig) && second.accept(experimentConfig);
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return first.accept(variableValueRecord) && second.accept(variableValueRecord);
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        return first.accept(experimentDefinition) && second.accept(experimentDefinition);
    }
}
