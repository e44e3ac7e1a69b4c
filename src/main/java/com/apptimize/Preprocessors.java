/*
 * An immutable cursor into a shared list. Each tail is a new object one index further on, and the
 * list itself is never copied.
 */
package com.apptimize;

import java.util.List;

/** A chain of preprocessors, walked head first; the chain past the last one is null. */
class Preprocessors<T> {
    private final List<T> items;
    private final int index;

    private Preprocessors(List<T> items, int index) {
        this.items = items;
        this.index = index;
    }

    /** The chain of the list's items; null for an empty (or no) list. */
    static <T> Preprocessors<T> of(List<T> items) {
        return items == null || items.isEmpty() ? null : new Preprocessors<T>(items, 0);
    }

    T head() {
        // The index stays below the list's size as long as the list is not shortened after of.
        return items.get(index);
    }

    Preprocessors<T> tail() {
        // Example: for [a,b], of gives head a, its tail gives head b, and that tail's tail is
        // null.
        return index + 1 < items.size() ? new Preprocessors<T>(items, index + 1) : null;
    }
}
