/*
 * Uses double dispatch: node.accept(visitor) calls back the visitor overload for the node's type.
 * Every overload here routes to walk. Because children are passed this walker, the recursion goes
 * through the same filters and delegate at every depth.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the meta-data tree from the node it is handed: every node goes first to the filters (in the order they
 * were added; they note where the walk is), then to the delegate, then the walk goes on into its children.
 */
class FilterWalker implements AcceptFilter {
    private final AcceptFilter delegate;
    /**
     * Order matters: filters record the walk's position, the delegate reads it afterward, and they
     * run in the order added.
     */
    private final List<AcceptFilter> filters = new ArrayList<AcceptFilter>();

    FilterWalker(AcceptFilter delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns this so filters can be chained while building the walker.
     */
    FilterWalker addFilter(AcceptFilter filter) {
        filters.add(filter);
        return this;
    }

    /** Hands the node to the filters and the delegate, then walks its children; the delegate's answer. */
    boolean walk(Node node) {
        for (AcceptFilter filter : filters) {
            // Filter answers are ignored; filters only update their state for the node.
            node.accept(filter);
        }
        // The delegate runs before the children, so a filter's state is still for this node when
        // the delegate sees it.
        boolean taken = node.accept(delegate);
        for (Node child : node.getChildren()) {
            // The children's answers are dropped; only the delegate's answer for this node is
            // returned.
            child.accept(this);
        }
        return taken;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        return walk(experimentAssignment);
    }

    @Override
    public boolean accept(VariantInfo variantInfo) {
        return walk(variantInfo);
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        return walk(visualChange);
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return walk(testRecord);
    }

    @Override
    public boolean accept(AbVariant abVariant) {
        return walk(abVariant);
    }

    @Override
    public boolean accept(ExperimentConfig experimentConfig) {
        return walk(experimentConfig);
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return walk(variableValueRecord);
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        return walk(experimentDefinition);
    }
}
