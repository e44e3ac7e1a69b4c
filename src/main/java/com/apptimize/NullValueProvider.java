/*
 * A ValueProvider that answers every lookup with null, whatever the key.
 */
package com.apptimize;

public class NullValueProvider implements ValueProvider {
    @Override
    public Object lookup(String key) {
        return null;
    }
}
