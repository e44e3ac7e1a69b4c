/*
 * Builds the nodes of the visual-binding tree and holds what every node shares: one
 * PropertyReader, one TaskExecutor and one ActionDispatcher made over that executor. createBinding
 * picks the node type for each view and initializes the node before returning it, and nodes reach
 * their shared parts through this factory.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/** Creates the view nodes of the visual-binding tree and hands them what they share. */
class BindingFactory {
    static int shortCircuit;

    private final PropertyReader propertyReader;
    private final TaskExecutor taskExecutor;
    private final ActionDispatcher actionDispatcher;

    BindingFactory(PropertyReader propertyReader, TaskExecutor taskExecutor) {
        this.propertyReader = propertyReader;
        this.taskExecutor = taskExecutor;
        this.actionDispatcher = new ActionDispatcher(taskExecutor);
    }

    PropertyReader getPropertyReader() {
        return propertyReader;
    }

    TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    ActionDispatcher getActionDispatcher() {
        return actionDispatcher;
    }

    boolean canBind(View view) {
        return view != null;
    }

    /** A node for the view (an adapter-backed group gets positions per child), its children collected. */
    ViewNode createBinding(View view, BindingNode parent, Integer position) {
        // A ViewGroup that ViewUtils.isValid accepts gets a ChildViewNodeCollector; any other
        // view, including a group that fails the check, gets a ViewBinder.
        ViewNode node = view instanceof ViewGroup && ViewUtils.isValid((ViewGroup) view)
                ? new ChildViewNodeCollector((ViewGroup) view, parent, position, this)
                : new ViewBinder(view, parent, position, this);
        // initialize runs here, so callers only ever receive an initialized node.
        node.initialize();
        return node;
    }
}
