package com.apptimize;

public abstract class ValueProvider3<E> implements ValueProvider2<E> {

    public String getTag() {
        return tag;
    }

    private String tag = NameFactory.nameOf(this);
    public static boolean enabled = false;
}
