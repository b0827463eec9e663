/*
 * Checked exception for VAST errors, optionally wrapping the cause.
 */
package com.pelrorio.vast;

public class VASTException extends Exception {
    public VASTException(String message) {
        super(message);
    }

    public VASTException(String message, Throwable cause) {
        super(message, cause);
    }
}
