/*
 * Checked exception that carries only a message string to callers.
 */
package com.apptimize;

public class ApptimizeException extends Exception {

    public ApptimizeException(String message) {
        super(message);
    }
}
