package com.pelrorio.voice.android.sdk.impl.connection;

/**
 * The recognizer refused the client's credentials.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
