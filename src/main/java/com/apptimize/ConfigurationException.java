/*
 * Unchecked, so configuration code can throw it without declaring it.
 */
package com.apptimize;

/** Thrown when the SDK's configuration properties hold a value it can't use. */
public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
