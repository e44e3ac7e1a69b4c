/*
 * Declares lifecycle, update, property-change and two action-dispatch methods for view nodes;
 * implementations decide their order and effect.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** A view node of the visual-binding tree (ViewBinder). */
interface ViewNode extends BindingNode {
    void initialize();

    void update(BindingNode state, Integer position);

    void freeze();

    void refresh();

    void reloadChildren();

    void onPropertyChanged(PropertyKey key, Method setter);

    void dispatchPrimaryActions();

    void dispatchSecondaryActions();
}
