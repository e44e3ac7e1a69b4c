package com.apptimize;

public interface ValueProvider2<E> {
    E get();
}
