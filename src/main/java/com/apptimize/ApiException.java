/*
 * Unchecked, so it passes through callers without throws clauses until something catches it.
 */
package com.apptimize;

/** Meta data or a value from the server that the SDK can't use. */
class ApiException extends RuntimeException {
    ApiException(String message) {
        super(message);
    }
}
