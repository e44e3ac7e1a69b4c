package com.apptimize;

/** An entry of a binding: one thing an action list applies. */
public abstract class BindingEntry {
}
