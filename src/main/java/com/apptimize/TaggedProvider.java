/*
 * Base provider that computes its tag once per instance, at construction, through
 * NameFactory.nameOf, and exposes it through getTag.
 */
package com.apptimize;

public abstract class TaggedProvider<E> implements Provider<E> {

    public String getTag() {
        return tag;
    }

    private String tag = NameFactory.nameOf(this);
    public static boolean enabled = false;
}
