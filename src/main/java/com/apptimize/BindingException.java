/*
 * Unchecked exception carrying a message and its cause, so binding code needs no throws clauses.
 */
package com.apptimize;

/** A value could not be bound (read, converted or set). */
public class BindingException extends RuntimeException {
    public BindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
