/*
 * Abstract base that only declares a type name and a value for subclasses to supply.
 */
package com.apptimize;

/** A binding entry that sets a value of a type (the type names the property it sets). */
public abstract class ValueEntry extends BindingEntry {
    public abstract String getType();

    public abstract Object getValue();
}
